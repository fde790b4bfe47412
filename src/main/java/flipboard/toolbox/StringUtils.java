package flipboard.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** String helpers of the older screens. */
public class StringUtils {

    /** A list of the strings, which the caller may change. */
    public static List<String> asList(String[] strings) {
        return new ArrayList<>(Arrays.asList(strings));
    }
}
