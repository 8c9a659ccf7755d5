/*
 * Maps the locally stored categories to the "category_product" table through ActiveAndroid. Static
 * queries fetch rows by category id, by parent id, all rows, or rows with no children. Each
 * refresh stamps rows with date_update, which the two age-based methods use to find or delete
 * stale rows. compareTo orders categories by position.
 */
package com.lanbetra.gr.magento.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "category_product")
public class CategoryModel extends Model implements Comparable<CategoryModel> {
    @Column(name = "category_id")
    public int    categoryID;
    @Column(name = "parent_id")
    public int    parentID;
    @Column(name = "name")
    public String name;
    @Column(name = "children")
    public int    children;
    @Column(name = "is_active")
    public int    isActive;
    @Column(name = "position")
    public int    position;
    @Column(name = "date_update")
    public long   dateUpdate;

    /**
     * executeSingle yields null when no row matches, which callers use to decide whether to create
     * a new model.
     */
    public static CategoryModel getCategoryById(int categoryId) {
        From from = new Select().from(CategoryModel.class);
        from.where("category_id = " + categoryId);
        return from.executeSingle();
    }

    public static List<CategoryModel> getAllCategory() {
        From from = new Select().from(CategoryModel.class);
        return from.execute();
    }

    public static List<CategoryModel> getCategoryByParentID(int parentId) {
        From from = new Select().from(CategoryModel.class);
        from.where("parent_id = " + parentId);
        return from.execute();
    }

    public static List<CategoryModel> getCategoryNoChildren() {
        From from = new Select().from(CategoryModel.class);
        from.where("children = 0");
        return from.execute();
    }

    /** Deletes categories not updated within the last hour */
    public static void clearNotUpdateCategory() {
        // 3600000 ms is 60 × 60 × 1000, so rows stamped more than an hour before now are deleted.
        long timeAgo = new Date().getTime() - 3600000L;
        Delete del = new Delete();
        del.from(CategoryModel.class).where("date_update < " + timeAgo).execute();
    }

    public static List<CategoryModel> getNotUpdateData(long time) {
        // The time argument is an age in milliseconds. Rows stamped before now minus that age are
        // returned.
        long timeAgo = new Date().getTime() - time;
        From from = new Select().from(CategoryModel.class);
        from.where("date_update < " + timeAgo);
        return from.execute();
    }

    @Override
    public int compareTo(CategoryModel category) {
        // Ascending by position. Example: this.position 3 against a category at 5 gives -1, so
        // this one sorts first; equal positions give 0.
        return category.position == position ? 0 : category.position < position ? 1 : -1;
    }
}
