package mibelio.chatapplib.chatbot;

/**
 * What a TaiwaSocket reports, each from its own background thread.
 */
public interface Receiver {

    /** The socket is connected. */
    void init(TaiwaSocket taiwaSocket);

    /** A tag line from the chatbot server, such as a reply or &lt;state:vide&gt;. */
    void receiveMessage(String reading);

    /** Any other line from the chatbot server. */
    void receiveData(String data);
}
