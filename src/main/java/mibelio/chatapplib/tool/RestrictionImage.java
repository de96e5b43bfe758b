/*
 * Screens images through the Cloud Vision safe-search feature. prepareAnnotationRequest wraps the
 * image bytes in a batch request that holds one image and one feature. It returns that request
 * without sending it, so the caller executes it. The caller then passes the
 * BatchAnnotateImagesResponse to isBad for a verdict, or to convertResponseToString for a readable
 * summary. Both readers look only at the first entry of the batch, which matches the single image
 * the request carries. The shared rootUrl field decides which host each newly built client talks
 * to.
 */
package mibelio.chatapplib.tool;

import android.app.Activity;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import java.io.IOException;
import java.util.ArrayList;

public class RestrictionImage {

    /**
     * The two parts are joined into one key when the request initializer is created.
     */
    private static final String CLOUD_VISION_API_KEY_PART1 = "YOUR_CLOUD_VISION_API_KEY_PART1";
    private static final String CLOUD_VISION_API_KEY_PART2 = "YOUR_CLOUD_VISION_API_KEY_PART2";
    /**
     * Header names under which every request carries the app's package name and signing signature,
     * set in the initializer below.
     */
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    private static final String TAG = "IMAGE";

    /** Where the Vision service is asked; the real service unless a setting points elsewhere. */
    public static String rootUrl = Vision.DEFAULT_ROOT_URL;

    /**
     * Builds a fresh Vision client on each call and returns the annotate request unexecuted; the
     * caller must call execute() to get the response.
     */
    public static Vision.Images.Annotate prepareAnnotationRequest(byte[] imageBytes, final Activity activity) throws IOException {
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        VisionRequestInitializer initializer = new VisionRequestInitializer(CLOUD_VISION_API_KEY_PART1+CLOUD_VISION_API_KEY_PART2) {
            @Override
            protected void initializeVisionRequest(VisionRequest<?> visionRequest) throws IOException {
                // Calling super first keeps the base initializer's key handling before the extra
                // headers are added.
                super.initializeVisionRequest(visionRequest);

                String packageName = activity.getPackageName();
                visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);

                // Signing signature of the installed package, looked up through
                // PackageManagerUtils and sent next to the package name.
                String sig = PackageManagerUtils.getSignature(activity.getPackageManager(), packageName);

                visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER, sig);
            }
        };

        Vision.Builder builder = new Vision.Builder(
                httpTransport, jsonFactory, null);
        builder.setVisionRequestInitializer(initializer);
        // rootUrl is read at this point, so changing it only affects requests prepared afterwards.
        builder.setRootUrl(rootUrl);

        Vision vision = builder.build();

        BatchAnnotateImagesRequest batchAnnotateImagesRequest = new BatchAnnotateImagesRequest();

        batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {{
            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

            Image base64EncodedImage = new Image();
            // encodeContent stores the raw bytes base64-encoded, as the JSON request body needs.
            base64EncodedImage.encodeContent(imageBytes);
            annotateImageRequest.setImage(base64EncodedImage);

            annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
                Feature safeSearch = new Feature();
                // Only safe-search detection is requested, so the response carries just the
                // likelihood ratings that isBad and convertResponseToString read.
                safeSearch.setType("SAFE_SEARCH_DETECTION");
                add(safeSearch);
            }});
            add(annotateImageRequest);
        }});

        Vision.Images.Annotate request = vision.images().annotate(batchAnnotateImagesRequest);
        // The request body goes out without gzip compression.
        request.setDisableGZipContent(true);
        Log.d(TAG, "created Cloud Vision request object, sending request");

        return request;
    }

    /**
     * Flags the image when the adult rating is LIKELY or VERY_LIKELY, or when violence or medical
     * is VERY_LIKELY; the spoof rating is never checked. Example: adult POSSIBLE, violence LIKELY,
     * medical VERY_LIKELY gives false, then false, then true from the medical check.
     */
    public static boolean isBad(BatchAnnotateImagesResponse response){
        SafeSearchAnnotation s=response.getResponses().get(0).getSafeSearchAnnotation();
        if(s.getAdult().equals("LIKELY")||s.getAdult().equals("VERY_LIKELY")){
            return true;
        }
        if(s.getViolence().equals("VERY_LIKELY")){
            return true;
        }
        return s.getMedical().equals("VERY_LIKELY");
    }

    /**
     * One newline-terminated line per rating in a fixed order, for example "adult: UNLIKELY",
     * "medical: VERY_UNLIKELY", "spoofed: POSSIBLE", "violence: UNLIKELY".
     */
    public static String convertResponseToString(BatchAnnotateImagesResponse response) {
        SafeSearchAnnotation annotation = response.getResponses().get(0).getSafeSearchAnnotation();
        return String.format("adult: %s\nmedical: %s\nspoofed: %s\nviolence: %s\n",
                annotation.getAdult(),
                annotation.getMedical(),
                annotation.getSpoof(),
                annotation.getViolence());
    }
}
