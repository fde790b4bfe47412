package flipboard.model;

/** The switch at the top of the explore tab between the content guide's editions. */
public class GuideSwitch {
}
