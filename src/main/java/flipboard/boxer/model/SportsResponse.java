/*
 * Nests sports results as leagues holding games holding teams, each list defaulting to an empty
 * list; dates, statuses and scores are kept as strings.
 */
package flipboard.boxer.model;

import java.util.Collections;
import java.util.List;

public class SportsResponse {

    public String locale;
    public long timestamp;
    public List<League> leagues = Collections.emptyList();

    public static class League {
        public String league;
        public String detail_url;
        public List<Game> games = Collections.emptyList();
    }

    public static class Game {
        public List<Team> teams = Collections.emptyList();
        public String start_date;
        public String status;
    }

    public static class Team {
        public String logo_url;
        public String name;
        public String score;
    }
}
