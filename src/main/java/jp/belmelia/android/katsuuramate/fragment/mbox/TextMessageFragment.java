/*
 * Shows a message's attachment as an image and offers to open it in a browser. showAttachment
 * takes a file name and MIME type and builds a CDN URL for the displayed image plus a separate
 * server URL for the file. Tapping the image raises a confirmation dialog, and its OK button opens
 * that second URL with ACTION_VIEW. Other clicks go to the parent's onClick.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Utility;

public class TextMessageFragment extends MessageFragment implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = TextMessageFragment.class.getSimpleName();
	
	/**
	 * Stays null until showAttachment runs; after that it holds the URL the dialog's OK opens.
	 */
	private String attachmentImageUrl = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_text_message, container, false);
	}
	
	@Override
	protected void showAttachment(String displayFileName, String mimeType)
	{
		ImageView iv = (ImageView)getView().findViewById(R.id.attachmentImageView);
		iv.setOnClickListener(this);
		
		String ext = getExtension(mimeType);
		
		// The path resource is a format string filled with the display name and the extension; for
		// example, name "abc" with "image/png" gives "abc" and ".png" as its two arguments.
		String relativeUrl = String.format(getActivity().getString(R.string.path_message_attachment), displayFileName, ext);
		String url = Utility.getCdnUrl(getActivity()) + relativeUrl;
		
		iv.setVisibility(View.VISIBLE);
		
		int width = iv.getWidth();
		imageLoader.DisplayImage(url, iv, 600);
		
		// Built from the base URL rather than the CDN, with the extension appended directly to the
		// file name.
		attachmentImageUrl = Utility.getBaseUrl(getActivity()) + String.format("/katsuura/image.php?file=%s%s", displayFileName, ext);
	}
	
	protected String getExtension(String mimeType)
	{
		String ext = "";
		// A null or empty MIME type, or any type not listed below, gives an empty extension, so
		// the URLs end with the bare file name.
		if(mimeType == null || mimeType.length() == 0)
		{
			return ext;
		}
		if(mimeType.equals("application/pdf"))
		{
			ext = ".pdf";
		}
		else if(mimeType.equals("image/jpeg"))
		{
			ext = ".jpg";
		}
		else if(mimeType.equals("image/gif"))
		{
			ext = ".gif";
		}
		else if(mimeType.equals("image/png"))
		{
			ext = ".png";
		}
		return ext;
	}
	
	private void onClickImage()
	{
		// Only the positive button acts; the cancel button just dismisses the dialog.
		new AlertDialog.Builder(getActivity())
		.setTitle("確認")
		.setMessage("ブラウザで開きます。よろしいですか？")
		.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(attachmentImageUrl));
				getActivity().startActivity(intent);
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if(viewId == R.id.attachmentImageView)
		{
			onClickImage();
			return;
		}
		// Any id other than the attachment image is left to MessageFragment.
		super.onClick(v);
	}
	
}
