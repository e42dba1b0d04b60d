/*
 * Shows one report item as a choice list: an editable spinner, or a plain text box with the chosen
 * label when the task cannot be edited or the view is read-only. The constructor fills an
 * ImageChoiceAdapter with a "not selected" placeholder at position 0, then one Item per Choice
 * with an optional scaled thumbnail, and builds a ReportList holding the chosen choice id. setView
 * adds the title, the past-value line and the input to a layout, and load swaps in a stored
 * ReportList and past value. getReport copies the spinner's selection back into the report, and
 * destroy releases the report and recycles every thumbnail.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.EditStatus;
import jp.co.cyreza.smartattack.android.PreviewActivity;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.db.Choice;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Picture;
import jp.co.cyreza.smartattack.android.db.ReportEditStatus;
import jp.co.cyreza.smartattack.android.db.ReportItem;
import jp.co.cyreza.smartattack.android.db.Task;

public class ViewListBox implements ViewReport
{
	private static Item mEmptyItem;
	private final Context mContext;
	private ReportList mReport;
	private final CustomSpinner mSpinner;
	private final TextView mTextView;
	private final LinearLayout mTitleView;
	private final TextView mPastText;
	private final DbAdapter mDbAdapter;
	private final ImageChoiceAdapter mChoiceAdapter;
	private final boolean mEditingStatusVisualize;

	public ViewListBox(final Context context, final String id,
					   final String itemLabel, final Task.Status taskStatus,
					   final ReportEditStatus editStatus, final ReportItem item,
					   final List<Choice> choices, final DbAdapter dbAdapter,
					   boolean readOnly)
	{
		mContext = context;

		// Edit status colouring is on only when the view is writable and the setting is enabled.
		// The task must then either be not yet reported, or be reported but still editable with
		// the separate reported-task setting on.
		mEditingStatusVisualize = (!readOnly && Settings.getEditingStatusVisualize(context)
				&& (!taskStatus.isReported() || (taskStatus.isEditable() && Settings.getEditingStatusVisualizeReported(context))));

		mTitleView = SAUtils.createTitleViewLayout(context, item.getItemName(),
												   item.isRequired(), item.getDescription());
		mPastText = SAUtils.createPastTextView(context);
		mDbAdapter = dbAdapter;

		// The past-value line starts visible or hidden by setting; load later shows or hides it
		// again depending on whether past data exists.
		if (Settings.getEnableViewPostReport(context))
		{
			mPastText.setVisibility(View.VISIBLE);
		}
		else
		{
			mPastText.setVisibility(View.GONE);
		}

		// With no stored edit status the report starts as UNEDITED.
		EditStatus editStatus_ = EditStatus.UNEDITED;
		if (editStatus != null)
		{
			editStatus_ = editStatus.getEditStatus();
		}

		// The placeholder has index 0 and id "0" and is the default selection; if no choice id
		// equals the item's initial value, the report starts with the value "0".
		Item currentItem = new Item(0, "0", context.getResources()
				.getString(R.string.combo_not_selected));
		mEmptyItem = currentItem;

		mChoiceAdapter = new ImageChoiceAdapter(context);
		mChoiceAdapter.add(mEmptyItem);
		// Numbering starts at 1 because the placeholder holds position 0, so each Item's mIndex
		// equals its position in the adapter, which is what setSelectionFromCode is given.
		// Example: with choices A and B, the placeholder is 0, A is 1 and B is 2.
		int i = 1;
		final int size = context.getResources().getDimensionPixelSize(
				R.dimen.image_dropdown_image_size);
		for (Choice choice : choices)
		{
			Bitmap bitmap = null;
			// A choice without an image, or whose picture is not found, keeps a null bitmap and is
			// listed without an image.
			if (choice.hasChoiceImage())
			{
				Picture picture = dbAdapter.getPicture(choice.getChoiceImageId());
				if (picture != null)
				{
					bitmap = SAUtils.loadScaledBitmap(picture.getPicture(), size, size);
				}
			}
			// The thumbnail is kept by the item and recycled in its destroy()
			Item item_ = new Item(i++, choice.getChoiceId(), choice.getChoiceLabel(),
								  choice.getChoiceImageId(), bitmap);
			mChoiceAdapter.add(item_);
			if (choice.getChoiceId().equals(item.getInitialValue()))
			{
				currentItem = item_;
			}
		}

		mReport = new ReportList(id, itemLabel, item, currentItem.mId, editStatus_);

		if (taskStatus.isEditable() && !readOnly)
		{
			// The callback repaints the title background each time the spinner's selection is set,
			// so the edit status follows the user's choice.
			mSpinner = new CustomSpinner(context, mReport, new CustomSpinner.OnSetSelectionCallBack()
			{
				@Override
				public void onSetSectionCallBack(int position)
				{
					drawEditStatus();
				}
			});
			mSpinner.setAdapter(mChoiceAdapter);
			mSpinner.setSelectionFromCode(currentItem.mIndex);
			mTextView = null;
		}
		else
		{
			// Read-only mode shows only the label of the initial choice and hides the past-value
			// line here; a later load with past data shows it again.
			mTextView = SAUtils.createReadOnlyTextBox(context);
			mTextView.setText(currentItem.mLabel);
			mSpinner = null;
			mPastText.setVisibility(View.GONE);
		}
	}

	@Override
	public void init(final String itemName, final Task.Status taskStatus,
					 final String group, final ReportItem reportItem) throws IOException
	{
		drawEditStatus();
	}

	/**
	 * Linear search over the adapter by choice id, placeholder included; returns null when no item
	 * has the id.
	 */
	private Item getItemById(final String id)
	{
		for (int i = 0; i < mChoiceAdapter.getCount(); ++i)
		{
			Item item = (Item) mChoiceAdapter.getItem(i);

			if (item.mId.equals(id))
			{
				return item;
			}
		}
		return null;
	}

	@Override
	public void load(final List<AbstractReport> list)
	{
		load(list, null);
	}

	@Override
	public void load(final List<AbstractReport> list, ReportPastInfo pastInfo)
	{
		// Only the first element is used and it must be a ReportList. When its stored value
		// matches no item, the current selection or text is left as it was, but the title
		// background is still redrawn from the new report.
		if (list != null && list.size() > 0)
		{
			mReport = (ReportList) list.get(0);

			final Item currentItem = getItemById(mReport.getItem().getValue().toString());

			if (currentItem != null)
			{
				if (mSpinner != null)
				{
					mSpinner.setReport(mReport);
					mSpinner.setSelectionFromCode(currentItem.mIndex);
				}
				else
				{
					mTextView.setText(currentItem.mLabel);
				}
			}
			drawEditStatus();
		}

		if (pastInfo != null && pastInfo.getReportList() != null && pastInfo.getReportList()
																			.size() > 0)
		{
			// The past line falls back to the "not selected" text when the past value matches none
			// of the past item's choices, for example when it was the placeholder "0".
			String willShowText = mContext.getResources().getString(
					R.string.radio_not_selected);
			ReportList report = (ReportList) pastInfo.getReportList().get(0);

			final List<Choice> list_ = mDbAdapter.fetchChoice(pastInfo.getPastReportItem());
			for (Choice choice : list_)
			{
				if (choice.getChoiceId()
						.equals(report.getItem().getValue().toString()))
				{
					willShowText = choice.getChoiceLabel();
					break;
				}
			}
			mPastText.setText(willShowText);
			mPastText.setVisibility(View.VISIBLE);
		}
		else
		{
			mPastText.setVisibility(View.GONE);
		}
	}

	@Override
	public View getTitleView()
	{
		return mTitleView;
	}

	@Override
	public List<AbstractReport> getReport()
	{
		// Only the spinner path writes the selection back; in read-only mode the report keeps the
		// value it was built or loaded with. The returned list always holds exactly this one
		// report.
		if (mSpinner != null)
		{
			Item selectedItem = (Item) mSpinner.getSelectedItem();
			mReport.setValue(selectedItem.mId);
		}
		List<AbstractReport> list = new ArrayList<AbstractReport>();
		list.add(mReport);
		return list;
	}

	@Override
	public void setView(final ViewGroup layout)
	{
		// Children are added in display order: title, past value, then the spinner or the text
		// box.
		layout.addView(mTitleView);
		layout.addView(mPastText);

		if (mSpinner != null)
		{
			layout.addView(mSpinner);
		}
		else
		{
			layout.addView(mTextView);
		}
	}

	@Override
	public boolean isNil()
	{
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data)
	{
	}

	@Override
	public void onBackKeyDown(final KeyEvent event)
	{

	}

	@Override
	public void destroy()
	{
		// After this the thumbnails are recycled and nulled, so dropdown rows built later show no
		// images.
		mReport.release();
		mChoiceAdapter.destroy();
	}

	private void drawEditStatus()
	{
		// Nothing is drawn unless visualisation was enabled in the constructor, and a resource id
		// of 0 or less leaves the current background unchanged.
		if (mEditingStatusVisualize)
		{
			int resouceId = mReport.getBackgroundResouceId();
			if (resouceId > 0)
			{
				mTitleView.setBackgroundResource(resouceId);
			}
		}
	}

	/**
	 * One row of the choice list; mIndex is its adapter position and mId the choice id stored in
	 * the report.
	 */
	private static final class Item
	{
		private final int mIndex;
		private final String mId;
		private final String mLabel;
		private final String mImageId;
		/**
		 * Not final because destroy() clears it after recycling.
		 */
		private Bitmap mThumbnail;

		private Item(final int index, final String id, final String label)
		{
			this(index, id, label, "", null);
		}

		private Item(final int index, final String id, final String label,
					 final String imageId, final Bitmap image)
		{
			mIndex = index;
			mId = id;
			mLabel = label;
			mImageId = imageId;
			mThumbnail = image;
		}

		/**
		 * Returns the label, so any code that renders the item as a string shows its label.
		 */
		@Override
		public String toString()
		{
			return mLabel;
		}

		public String getLabel()
		{
			return mLabel;
		}

		public String getImageId()
		{
			return mImageId;
		}

		public Bitmap getThumbnail()
		{
			if (mThumbnail != null)
			{
				return mThumbnail;
			}
			return null;
		}

		public boolean hasThumbnail()
		{
			// A recycled bitmap counts as no thumbnail, so rows never draw a recycled image.
			return mThumbnail != null && !mThumbnail.isRecycled();
		}

		public void destroy()
		{
			if (mThumbnail != null)
			{
				mThumbnail.recycle();
				mThumbnail = null;
			}
		}
	}

	/**
	 * Backs the spinner: getView draws the closed spinner as a plain label, while getDropDownView
	 * draws each open row with an optional thumbnail that opens a preview when tapped.
	 */
	private static class ImageChoiceAdapter extends BaseAdapter
	{
		private final List<Item> mItems;
		private final Context mContext;

		public ImageChoiceAdapter(final Context context)
		{
			mContext = context;
			mItems = new ArrayList<ViewListBox.Item>();
		}

		public void add(final Item item)
		{
			mItems.add(item);
		}

		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup layout)
		{
			if (view == null)
			{
				final LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The inflated layout's root is cast to TextView, so simple_spinner_item must have
				// a TextView as its root.
				view = inflater.inflate(R.layout.simple_spinner_item, null, false);
			}
			final TextView text = (TextView) view;
			text.setText(mItems.get(position).getLabel());
			return view;
		}

		@Override
		public View getDropDownView(final int position, View view, final ViewGroup layout)
		{
			ViewHolder holder;

			// The holder is created once per new row view and stored in its tag, so recycled rows
			// skip the findViewById lookups.
			if (view == null)
			{
				view = new ImageDropDownItem(mContext);

				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.image_dropdown_item_image);
				holder.text = (CheckedTextView) view
						.findViewById(R.id.image_dropdown_item_text);

				// The listener is attached once per row view, so it reads the Item from the
				// image's tag at click time instead of capturing a position; the tag is refreshed
				// whenever the row shows a thumbnail.
				holder.image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						Intent intent = new Intent(mContext, PreviewActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
						// PreviewActivity in the task instead of stacking another copy on top.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						Item item = (Item) view.getTag();
						intent.putExtra("picture_id", item.getImageId());

						mContext.startActivity(intent);
					}
				});

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			// Rows without a usable thumbnail hide the image view, so a recycled row does not keep
			// showing an earlier row's image.
			if (mItems.get(position).hasThumbnail())
			{
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(mItems.get(position).getThumbnail());
				holder.image.setTag(mItems.get(position));
			}
			else
			{
				holder.image.setVisibility(View.GONE);
			}
			holder.text.setText(mItems.get(position).getLabel());
			return view;
		}

		public void destroy()
		{
			for (Item item : mItems)
			{
				item.destroy();
			}
		}

		private static class ViewHolder
		{
			ImageView image;
			CheckedTextView text;
		}
	}
}
