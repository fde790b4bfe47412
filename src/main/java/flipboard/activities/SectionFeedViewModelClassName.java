/*
 * Supplies the section feed view model's class name as a fixed string.
 */
package flipboard.activities;

public final class SectionFeedViewModelClassName {
  public SectionFeedViewModelClassName() {
  }
  
  public static String className() {
    return "flipboard.activities.SectionFeedViewModel";
  }
}
