/*
 * Shows one image full screen in a dialog that closes on any tap of its layout, with a loading
 * dialog on top until the image is fitted. The image URI comes from the URL argument. The inner
 * DisplayImageDialog asks ImageLoader to load the image at a size bounded by the shorter screen
 * side, and the CustomImageView callback onSetImage removes the loading dialog. Showing and hiding
 * both look the loading dialog up by LoadingDialogFragment.TAG, so an earlier one is replaced
 * rather than stacked.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.view.CustomImageView;

public class DisplayImageDialogFragment extends DialogFragment {
    public static final String TAG = DisplayImageDialogFragment.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Uri imageUri = null;
        if (args != null) {
            // A missing bundle or key leaves the URI null, and the dialog then opens without
            // loading anything.
            imageUri = (Uri)args.get("URL");
        }
        return new DisplayImageDialog(getActivity(), imageUri);
    }

    /**
     * DisplayImageDialog
     */
    private class DisplayImageDialog extends Dialog implements View.OnClickListener, CustomImageView.OnSetImageListener {
        private Uri mImageUri;
        private ImageLoader mImageLoader;
        private CustomImageView mImageView;

        public DisplayImageDialog(Context context, Uri imageUri) {
            super(context, R.style.DisplayImageDialog);
            mImageUri = imageUri;
            mImageLoader = new ImageLoader(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_display_image);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);

            findViewById(R.id.displayImageLayout).setOnClickListener(this);

            // Uses the shorter of width and height; for example, 1080 by 1920 gives 1080, so the
            // same bound fits either orientation.
            int sizeOfDisplay = 0;
            Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Display.getSize is available from API 13; older releases use the separate width and
            // height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                sizeOfDisplay = size.x > size.y ? size.y : size.x;
            } else {
                int width = display.getWidth();
                int height = display.getHeight();
                sizeOfDisplay = width > height ? height : width;
            }

            mImageView = (CustomImageView)findViewById(R.id.imageView);
            mImageView.setOnSetImage(this);
            if (mImageUri != null) {
                mImageLoader.DisplayImage(mImageUri.toString(), mImageView, sizeOfDisplay);
            }

            // The argument is passed to setCancelable, so true lets the user dismiss the loading
            // dialog with back.
            showLoadingDialog(true);
        }

        @Override
        public void onClick(View view) {
            dismiss();
        }

        /**
         * 画像のフィットサイズが決定した際に呼び出される.
         *
         * @param imageView
         */
        @Override
        public void onSetImage(ImageView imageView) {
            Log.trace();
            hideLoadingDialog();
        }

        protected void showLoadingDialog(boolean showFlg){
            //画面回転などで多重にダイアログを表示しないようにする
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The removal and the new show run in one transaction, so the old loading dialog is
            // swapped for the new one in a single step.
            Fragment prevLoadingDialogFragment = getFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
            if (prevLoadingDialogFragment != null) {
                fragmentTransaction.remove(prevLoadingDialogFragment);
            }
            LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
            loadingDialogFragment.setCancelable(showFlg);
            loadingDialogFragment.show(fragmentTransaction, LoadingDialogFragment.TAG);
        }

        protected void hideLoadingDialog() {
            FragmentManager fragmentManager = getFragmentManager();
            // The fragment manager can be null once this fragment is detached.
            // commitAllowingStateLoss lets the removal go through even after state has been saved.
            if ( fragmentManager != null ){
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment prevLoadingDialogFragment = getFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                if (prevLoadingDialogFragment != null) {
                    fragmentTransaction.remove(prevLoadingDialogFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }
}
