/*
 * Wraps a permission id and a label into a TreeItem for the sidebar tree. The label is what the
 * tree cell shows through toString.
 */
package classes;

import javafx.scene.control.TreeItem;

/**
 * One sidebar entry: the permission id and the label the tree shows.
 */
public class TreeItemClass {

    /**
     * Both fields are final and set only by the constructor, so an entry cannot change after it is
     * built.
     */
    private final int id;
    private final String description;

    public TreeItemClass(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * Builds a new TreeItem on each call; the tree item holds this object as its value.
     */
    public static TreeItem<TreeItemClass> generateTreeItem(int id, String description) {
        return new TreeItem<>(new TreeItemClass(id, description));
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
