package mibelio.chatapplib.data;

import java.util.Date;
import java.util.List;

/**
 * A question of the wall with the responses its author proposes.
 */
public class Question extends Message {

    private final List<String> responses;

    public Question(String id, String userId, String userName, String question, List<String> responses, Date date) {
        super(id, userId, userName, true, question, date);
        this.responses = responses;
    }

    public List<String> getResponses() {
        return responses;
    }
}
