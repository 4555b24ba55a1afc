/*
 * Renders each node of a folder tree as a row with an icon, a label, an expand arrow and add and
 * delete buttons, and defines the item each node carries. createNodeView builds the row and keeps
 * the arrow view, which toggle later rewrites as the node opens or closes, so toggle relies on
 * createNodeView having run first. Both buttons change only the tree view, never a folder on disk.
 */
package com.milelia.voice.nonstop.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.milelia.voice.nonstop.R;
import com.unnamed.b.atv.model.TreeNode;

import unnamed.AppUtils;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    /**
     * Kept from createNodeView so toggle can swap its glyph later.
     */
    private PrintView arrowView;

    @Override
    public View createNodeView(final TreeNode node, final IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        tvValue = view.findViewById(R.id.node_value);
        tvValue.setText(value.text);

        final PrintView iconView = view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.icon));

        // bg picks the icon background from a theme attribute: 1 gives the internal look, 2 the
        // external look, and any other value, including the default 0, the folder look.
        if (value.bg == 1) {
            iconView.setBackgroundResource(AppUtils.getAttrResId(context, R.attr.IconInternal));
        } else if (value.bg == 2) {
            iconView.setBackgroundResource(AppUtils.getAttrResId(context, R.attr.IconExternal));
        } else {
            iconView.setBackgroundResource(AppUtils.getAttrResId(context, R.attr.IconFolder));
        }

        arrowView = view.findViewById(R.id.arrow_icon);
        iconView.setImageAlpha(0);

        view.findViewById(R.id.btn_addFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new child gets a null path, so it names no directory, and nothing is created
                // on disk.
                IconTreeItemHolder.IconTreeItem newItem = new
                        IconTreeItem(R.string.ic_folder, "New Folder", null);
                TreeNode newFolder = new TreeNode(newItem);

                getTreeView().addNode(node, newFolder);
            }
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeView().removeNode(node);
            }
        });

        // Level 1 holds the entries placed directly under the root, so they get no delete button.
        if (node.getLevel() == 1) {
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        return view;
    }

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public void toggle(boolean active) {
        // active true shows the down arrow, false the right arrow.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * Data for one node: label text, folder path, string resource holding the icon glyph, and the
     * background kind bg.
     */
    public static class IconTreeItem {
        public String text, path;
        public int icon, bg;

        public IconTreeItem(int icon, String text, String path) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            bg = 0;
        }

        public IconTreeItem(int icon, String text, String path, int bg) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            this.bg = bg;
        }
    }
}
