/*
 * Holds the views of one file row and fills them from a VaultFileInfo: name, formatted size, date
 * added and a thumbnail. The constructor looks the four views up once, and the static bind sets
 * their contents for each row.
 */
package com.dallavan.superapplocker.photovault.picker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;

public class FileViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    ImageView avatarView;
    TextView sizeView;
    TextView dateView;

    public FileViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name);
        avatarView = itemView.findViewById(R.id.avatar);
        sizeView = itemView.findViewById(R.id.size);
        dateView = itemView.findViewById(R.id.dateCreate);
    }

    public static void bind(Context context, FileViewHolder holder, VaultFileInfo fileInfo) {
        // The displayed name comes from getOriginName, not getOriginPath.
        holder.nameView.setText(fileInfo.getOriginName());
        // A null result leaves sizeView's current text unchanged.
        String sizeText = VaultFileUtils.formatFileSize(fileInfo.getFileSize());
        if (sizeText != null) {
            holder.sizeView.setText(sizeText);
        }
        // getDateAdded is treated as seconds and scaled to milliseconds, so 1,500,000,000 becomes
        // 1,500,000,000,000 before formatting.
        String formatDate = DateFormatUtil.formatDate(fileInfo.getDateAdded() * 1000L, "MMM dd, yyyy");
        holder.dateView.setText(formatDate);
        // The thumbnail is loaded from getOriginPath. If that is null, the default avatar is shown
        // instead of loading.
        String imagePath = fileInfo.getOriginPath();
        if (imagePath != null) {
            // While loading and on failure Glide shows the default avatar; results are kept in the
            // disk cache and the request runs at high priority.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_image_folder_avatar)
                    .error(R.drawable.default_image_folder_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);
            Glide.with(context)
                    .load(new File(imagePath))
                    .apply(options)
                    .into(holder.avatarView);
        } else {
            holder.avatarView.setImageResource(R.drawable.default_image_folder_avatar);
        }
    }
}
