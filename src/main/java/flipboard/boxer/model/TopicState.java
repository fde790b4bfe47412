/*
 * Pairs a name with a nullable Boolean state, both set by the constructor.
 */
package flipboard.boxer.model;

public class TopicState {
    public String name;
    public Boolean state;

    public TopicState(String name, Boolean state) {
        this.name = name;
        this.state = state;
    }
}
