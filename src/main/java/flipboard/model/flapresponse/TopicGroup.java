package flipboard.model.flapresponse;

import java.util.Collections;
import java.util.List;

import flipboard.model.TopicInfo;

/** A titled group of topics offered when a board is customized. */
public class TopicGroup {
    public String title;
    public List<TopicInfo> subsections = Collections.emptyList();
}
