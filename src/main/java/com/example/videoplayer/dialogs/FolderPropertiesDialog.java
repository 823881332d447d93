/*
 * Shows a dialog describing one video folder. The constructor stores the folder and calls show(),
 * which runs onCreate: that sets the untitled layout, fills the text views, sets the window to 92
 * percent of the screen width and wires the OK button to dismiss.
 */
package com.example.videoplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.videoplayer.model.VideoFolder;
import com.example.videoplayer.AppUtils;
import com.techappdeveloper.musicplayer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog listing one folder's name, parent path, total duration, last-modified date and file count.
 * Clicking the OK button closes it.
 */
public class FolderPropertiesDialog extends Dialog implements View.OnClickListener {

    public Activity activity;
    VideoFolder folderInfo;

    public FolderPropertiesDialog(Activity activity, VideoFolder videoFolder) {
        super(activity);
        this.activity = activity;
        this.folderInfo = videoFolder;
        show();
    }

    public void adjustWindowWidth() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Subtracts 8 percent with integer division: a 1080 px screen gives 1080 - 86 = 994 px.
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels - ((8 * activity.getResources().getDisplayMetrics().widthPixels) / 100);
        window.setAttributes(layoutParams);
    }

    public void bindFolderInfo(VideoFolder folder) {
        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(folder.getName());
        TextView locationView = (TextView) findViewById(R.id.file_location);
        // Shows the path up to its last slash; the path must contain a slash, since otherwise
        // lastIndexOf gives -1 and substring throws.
        locationView.setText(folder.getPath().substring(0,folder.getPath().lastIndexOf("/")));
        TextView durationView = (TextView) findViewById(R.id.file_duration);
        // The duration comes from the folder's position value, formatted as a time.
        durationView.setText(AppUtils.formatMillisAsTime(folder.getPosition()));
        TextView dateView = (TextView) findViewById(R.id.file_size);
        // The view with id file_size shows the last-modified date, in the pattern from the
        // date_format string.
        dateView.setText(new SimpleDateFormat(activity.getString(R.string.date_format)).format(new Date(folder.getLastModified())));
        TextView countView = (TextView) findViewById(R.id.no_of_files);
        countView.setText(""+folder.getCount());
    }

    @Override
    public void onClick(View view) {
        view.getId();
        // Any click sent here closes the dialog, whichever view it came from.
        dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_folder_properties_dialog);
        findViewById(R.id.ok_button).setOnClickListener(this);
        // Binding has to follow setContentView, since the views are looked up in the layout just
        // set.
        bindFolderInfo(folderInfo);
        adjustWindowWidth();
        setCancelable(true);
    }
}
