/*
 * Drives an expandable RecyclerView through the advrecyclerview library. Each Section becomes a
 * group row with title, total size, check image and arrow, and each of its AppNotice children
 * becomes a row with icon, name, size and check image. Checking a group sets every child's
 * selected flag to match, and checking a child can flip its group's flag. Both paths report sizes
 * through JunkExpandListener so a caller can keep a running total. Sections and notices are
 * changed in place, and affected rows are redrawn through expandManager's notify calls. Groups
 * expand only when their row is tapped, because canChangeGroupState refuses the library's own
 * toggling.
 */
package com.dallavan.superapplocker.populartools.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.AppNotice;
import com.dallavan.superapplocker.model.Section;
import com.dallavan.superapplocker.util.SizeFormatter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.List;

/**
 * Expandable list of sections, each holding notices. A section's checkbox is drawn from checked
 * and its size from totalSize; a child's size comes from size.
 */
public class JunkAdapter extends AbstractExpandableItemAdapter<JunkAdapter.JunkGroupViewHolder, JunkAdapter.JunkItemViewHolder> {

    /**
     * Kept by reference. The click handlers change the checked, selected and expanded flags of
     * these objects in place.
     */
    private List<Section> groups;
    private Context context;
    /**
     * Takes group and child positions, not flat adapter positions, for expanding, collapsing and
     * notifying rows.
     */
    private RecyclerViewExpandableItemManager expandManager;
    /**
     * May be null; selection still changes, but nothing is reported.
     */
    private JunkExpandListener listener;

    public interface JunkExpandListener {
        /**
         * Fires when a group's checked flag changes, or after a group toggle.
         */
        void onSelectionRefreshed();

        /**
         * Passes a byte count with the new selection state, so a caller adds size when select is
         * true and subtracts it when false.
         */
        void onSizeChanged(long size, boolean select);
    }

    class JunkGroupViewHolder extends AbstractExpandableItemViewHolder {

        private TextView name;
        private TextView sizeLabel;
        private ImageView checkBox;
        private ImageView arrow;

        public JunkGroupViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.group_junk_name);
            sizeLabel = v.findViewById(R.id.group_junk_size);
            checkBox = v.findViewById(R.id.group_junk_selected);
            arrow = v.findViewById(R.id.ic_arrow);
        }
    }

    class JunkItemViewHolder extends AbstractExpandableItemViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView sizeLabel;
        private ImageView checkBox;

        public JunkItemViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.junk_image);
            name = v.findViewById(R.id.junk_name);
            sizeLabel = v.findViewById(R.id.junk_info);
            checkBox = v.findViewById(R.id.junk_selected);
        }
    }

    /**
     * Stable ids are on. They come from a section's type and a child's id, so these must be
     * unique within their scope or expand state and animations attach to the wrong rows.
     */
    public JunkAdapter(Context context, RecyclerViewExpandableItemManager expandableItemManager, List<Section> sections) {
        expandManager = expandableItemManager;
        this.context = context;
        this.groups = sections;

        setHasStableIds(true);
    }

    public void setListener(JunkExpandListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // A section's children list must not be null, even when it is empty.
        return groups.get(groupPosition).children.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).type;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Two children in one section with the same id would get the same stable id.
        return groups.get(groupPosition).children.get(childPosition).id;
    }

    @Override
    public JunkGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public JunkItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindGroupViewHolder(JunkGroupViewHolder holder, int groupPosition, int viewType) {
        bindGroup(holder, groupPosition, viewType);
    }

    @Override
    public void onBindChildViewHolder(JunkItemViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindChild(holder, groupPosition, childPosition, viewType);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(JunkGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return canChangeGroupState(holder, groupPosition, x, y, expand);
    }

    public JunkGroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_group, parent, false);
        return new JunkGroupViewHolder(view);
    }

    public JunkItemViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_info, parent, false);
        return new JunkItemViewHolder(view);
    }

    public void bindGroup(final JunkGroupViewHolder holder, final int groupPosition, int viewType) {
        final Section group = groups.get(groupPosition);
        holder.name.setText(group.title);
        // Shows the section's full size whatever its children's selection.
        holder.sizeLabel.setText(SizeFormatter.formatSize(group.totalSize));

        if (group.checked) {
            holder.checkBox.setImageResource(R.drawable.ic_check_security);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_uncheck);
        }

        // Both lambdas capture groupPosition and the Section at bind time.
        holder.checkBox.setOnClickListener(v -> onGroupCheckClicked(group, holder, groupPosition, v));
        holder.itemView.setOnClickListener(v -> onGroupExpandClicked(group, groupPosition, v));

        // STATE_FLAG_IS_UPDATED is set only when the expand state changed since the last bind, so
        // ordinary rebinds do not replay the arrow rotation.
        final int expandState = holder.getExpandStateFlags();
        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            boolean isExpanded;

            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                isExpanded = true;
            } else {
                isExpanded = false;
            }

            if (isExpanded) {
                // Rotates the arrow from 360 to 180 degrees about its centre over 200 ms, and
                // setFillAfter keeps the end angle once the animation ends; collapsing runs from
                // 180 back to 360.
                RotateAnimation rotation = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotation.setDuration(200);
                rotation.setFillAfter(true);
                holder.arrow.setAnimation(rotation);
            } else {
                RotateAnimation rotation = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotation.setDuration(200);
                rotation.setFillAfter(true);
                holder.arrow.setAnimation(rotation);
            }
        }

    }

    private void onGroupCheckClicked(Section group, JunkGroupViewHolder holder, int groupPosition, View v) {
        // A zero-size section cannot be checked: its image is forced to unchecked and nothing else
        // changes or is reported.
        if (group.totalSize == 0) {
            holder.checkBox.setImageResource(R.drawable.ic_uncheck);
            return;
        }

        // The flag is flipped first, so the loop below copies the new value into every child.
        group.checked = !group.checked;

        if (group.checked) {
            holder.checkBox.setImageResource(R.drawable.ic_check_security);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_uncheck);
        }
        List<AppNotice> children = group.children;
        // Sums only the children that were selected before the toggle. With children of 10 and 20
        // bytes and only the first selected, 10 is reported. With none selected, the section's
        // totalSize is reported instead.
        long selectedSize = 0;
        for (int childPosition = 0; childPosition < children.size(); childPosition++) {
            AppNotice child = children.get(childPosition);
            if (child.selected) {
                selectedSize += child.size;
            }
            child.selected = group.checked;
            // Each child is notified by its own position, so only those child rows rebind.
            expandManager.notifyChildItemChanged(groupPosition, childPosition);
        }
        if (listener != null) {
            listener.onSelectionRefreshed();
            // onSelectionRefreshed fires before onSizeChanged. The boolean passed is the section's
            // new checked state.
            listener.onSizeChanged(selectedSize == 0 ? group.totalSize : selectedSize, group.checked);
        }
    }

    private void onGroupExpandClicked(Section group, int groupPosition, View view) {
        // An empty section neither expands nor flips its expanded flag.
        if (group.children.size() == 0) {
            return;
        }
        // group.expanded is kept next to the manager's own state; the two stay matched as long as
        // groups expand only through this handler.
        group.expanded = !group.expanded;
        if (group.expanded) {
            expandManager.expandGroup(groupPosition);
        } else {
            expandManager.collapseGroup(groupPosition);
        }
    }

    public void bindChild(final JunkItemViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final Section group = groups.get(groupPosition);
        final AppNotice notice = group.children.get(childPosition);

        // Icon source depends on fileType: 0 uses the notice's own drawable, 1 reads the icon from
        // the file, and any other value gets a generic junk-file icon.
        switch (notice.fileType) {
            case 0:
                holder.icon.setImageDrawable(notice.icon);
                holder.name.setText(notice.title);
                break;

            // apk file: icon is read from the package archive
            case 1:
                PackageManager pm = context.getPackageManager();
                // For this file type, packageName holds the archive's file path and is passed to
                // getPackageArchiveInfo; a null result falls back to the launcher icon.
                PackageInfo info = pm.getPackageArchiveInfo(notice.packageName, 0);
                if (info != null) {
                    // The icon is read from the archive only once its path is set.
                    info.applicationInfo.sourceDir = notice.packageName;
                    info.applicationInfo.publicSourceDir = notice.packageName;
                    holder.icon.setImageDrawable(info.applicationInfo.loadIcon(pm));
                } else {
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                }
                holder.name.setText(notice.title);
                break;
            default:
                holder.icon.setImageResource(R.drawable.ic_file_junk);
                holder.name.setText(notice.title);
                break;
        }

        // The size label is set the same way for every file type.
        holder.sizeLabel.setText(SizeFormatter.formatSize(notice.size));

        if (notice.selected) {
            holder.checkBox.setImageResource(R.drawable.ic_check_security);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_uncheck);
        }

        // The handler captures the notice, its Section and groupPosition from this bind.
        holder.checkBox.setOnClickListener(v -> onChildCheckClicked(notice, holder, group, groupPosition, v));
    }

    private void onChildCheckClicked(AppNotice notice, JunkItemViewHolder holder, Section group, int groupPosition, View v) {
        // The child's flag flips first; the group's flag is then brought in line with it.
        notice.selected = !notice.selected;

        if (notice.selected) {
            holder.checkBox.setImageResource(R.drawable.ic_check_security);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_uncheck);
        }
        // The first selected child in an unchecked group checks the group and redraws its row.
        if (!group.checked && notice.selected) {
            group.checked = true;
            expandManager.notifyGroupItemChanged(groupPosition);
            if (listener != null) listener.onSelectionRefreshed();
        } else if (group.checked && notice.selected) {
            //ignore
        } else {
            // On a deselect, the group stays checked while any child is still selected. For
            // example, with A and B selected, unchecking A leaves the group checked, and then
            // unchecking B clears it.
            boolean selected = false;
            for (AppNotice child : group.children) {
                if (child.selected) {
                    selected = true;
                    break;
                }
            }
            if (selected != group.checked) {
                group.checked = selected;
                expandManager.notifyGroupItemChanged(groupPosition);
                if (listener != null) listener.onSelectionRefreshed();
            }
        }

        if (listener != null) {
            // Always reports the child's own size with its new state; for example, selecting a
            // 2048-byte file reports (2048, true).
            listener.onSizeChanged(notice.size, notice.selected);
        }
    }

    /**
     * Returning false stops the expandable item manager from expanding or collapsing a group on
     * its own touch handling, so onGroupExpandClicked is the only path that does it.
     */
    public boolean canChangeGroupState(final JunkGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return false;
    }

}
