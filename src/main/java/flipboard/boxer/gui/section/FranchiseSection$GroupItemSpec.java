/*
 * Item spec describing one group row of a franchise section to the view factory, reading items,
 * context, topic flag and row index from the owning section.
 */
package flipboard.boxer.gui.section;

import android.content.Context;

import flipboard.boxer.gui.item.ItemViewFactory;
import flipboard.boxer.gui.item.ItemViewFactory$ItemSpec;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;

import java.util.List;

class FranchiseSection$GroupItemSpec extends ItemViewFactory$ItemSpec {

   final FranchiseSection section;
   final int columnCount;
   final ItemGroup group;
   final int position;

   FranchiseSection$GroupItemSpec(FranchiseSection section, ItemViewFactory factory, int columnCount, ItemGroup group, int position) {
      super(factory);
      this.section = section;
      this.columnCount = columnCount;
      this.group = group;
      this.position = position;
   }

   /**
    * Holds the groupSize given to createOffsetItemSpec: the remaining item count during grouping,
    * 0 for regular rows.
    */
   @Override
   public int getColumnCount() {
      return this.columnCount;
   }

   @Override
   public Item getItem() {
      // The first item stands for the group; an empty group yields null.
      return this.group.items.size() > 0?this.group.items.get(0):null;
   }

   @Override
   public List<Item> getItems() {
      return this.group.items;
   }

   @Override
   public Context getContext() {
      return this.section.getContext();
   }

   @Override
   public boolean isTopStory() {
      return this.section.shouldShowTopic();
   }

   @Override
   public int getIndex() {
      return this.position;
   }

   @Override
   public int getRowIndex() {
      return this.section.index;
   }

   /**
    * Rebuilds the spec for the group before this one; at position 0, getGroupAt(-1) returns null,
    * so this does too.
    */
   @Override
   public ItemViewFactory$ItemSpec getPreviousSpec() {
      ItemGroup previousGroup = this.section.getGroupAt(this.position - 1);
      return previousGroup != null?this.section.createItemSpec(previousGroup, this.position - 1):null;
   }
}
