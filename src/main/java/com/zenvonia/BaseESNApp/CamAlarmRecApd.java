/*
 * Turns a database cursor of alarm records into list rows. Each row shows a message, a time, an
 * unread marker and up to three thumbnails loaded from image files on storage. changeCursor swaps
 * the cursor and resets a bitmap cache with three slots per row, and getView calls bindThumb for
 * columns 0, 1 and 2 of each record. In select mode, selected holds one bitmask per row marking
 * the picked thumbnails, and deleteSelected acts on it. markRead saves a record as read and hides
 * its row's unread marker.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CamAlarmRecApd extends BaseAdapter {

	private Cursor cursor = null;
	private Context context = null;
	private SDCardTool sdCard = null;
	public CamAlarmRecApd(Context ctx) {
		context = ctx;
		sdCard = new SDCardTool(ctx);
	}

	/**
	 * Must run before any getView, because thumbs stays null until here and bindThumb indexes it.
	 * Old bitmaps are recycled and the cache is resized to the new cursor's count, for example 4
	 * records giving 12 slots.
	 */
	public final void changeCursor(Cursor c) {
		cursor = c;
		if (thumbs != null) {
			for (int i = 0; i < thumbs.length; ++i) {
				if (thumbs[i] != null) {
					if (!thumbs[i].isRecycled())
						thumbs[i].recycle();
					thumbs[i] = null;
				}
			}
			thumbs = null;
		}
		// three thumbnails per alarm record
		thumbs = new Bitmap[getCount() * 3];
	}

	/**
	 * A null cursor counts as empty, and a negative count is clamped to 0.
	 */
	public int getCount() {
		int count = 0;
		if (cursor != null)
			count = cursor.getCount();
		if (count < 0)
			return 0;
		return count;
	}

	/**
	 * Returns null when there is no cursor or moveToPosition fails, for example past the end.
	 * Otherwise it builds a fresh record from the cursor row on every call.
	 */
	public Object getItem(final int position) {
		BeanAlamRec rec = null;
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				rec = BeanAlamRec.ReadAlarmRecFromDB(cursor);
			}
		}
		return rec;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Carries row data into the click listeners. view is the row, used by markRead to find the
	 * unread marker, and thumb is the selection overlay, not the picture.
	 */
	final class ThumbTag {
		View view;
		String path;
		BeanAlamRec rec;
		int row, col;
		ImageView thumb;
		ThumbTag(View v, String path, BeanAlamRec rec, int row, int col, ImageView thumb) {
			view = v;
			this.path = path;
			this.rec = rec;
			this.row = row;
			this.col = col;
			this.thumb = thumb;
		}
	}

	private Bitmap[] thumbs;
	/**
	 * Each image uses cache slot row*3+col, so row 2, column 1 uses slot 7. A failed load leaves
	 * the slot null, so the file is tried again on the next bind.
	 */
	private void bindThumb(final ImageView thumb, final ImageView sel, final BeanAlamRec rec, final int col, final int row, final View rowView) {
		final String path = sdCard.getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), col);
		Bitmap bmp;
		if (thumbs[row*3+col] != null) {
			bmp = thumbs[row*3+col];
		}
		else {
			// Loaded through BitmapCache with a requested size of 100 by 100.
			thumbs[row*3+col] = BitmapCache.loadBitmap(path, 100, 100);
			bmp = thumbs[row*3+col];
		}

		if (bmp != null) {
			thumb.setImageBitmap(bmp);
			thumb.setTag(new ThumbTag(rowView, path, rec, row, col, sel));

			// Outside select mode a tap marks the record read and opens the image file with
			// ACTION_VIEW. In select mode it toggles bit col of selected[row], so column 2 flips
			// mask 5 to 1 and back.
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThumbTag tag = (ThumbTag) v.getTag();
					if (!selectMode) {
						markRead(tag.rec, tag.view);
						File file = new File(tag.path);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "image/*");
						context.startActivity(intent);
					}
					else {
						if ((selected[tag.row] & (1<<tag.col)) > 0) {
							selected[tag.row] &= ~(1<<tag.col);
							tag.thumb.setImageResource(R.drawable.sel_n);
						}
						else {
							selected[tag.row] |= (1<<tag.col);
							tag.thumb.setImageResource(R.drawable.sel_a);
						}
					}
				}
			});

			// Enters select mode only when the live CamAlarmView is this adapter's context.
			// Returning true consumes the long press, so no tap is handled with it.
			thumb.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!selectMode) {
						CamAlarmView view = CamAlarmView.getInstance();
						if (view == context) {
							view.enterSelectMode();
						}
					}
					return true;
				}
			});

			thumb.setVisibility(View.VISIBLE);
			// The length check covers rows beyond the mask array, which happens when the cursor
			// grows after select mode began; those rows show as unselected.
			if (selectMode) {
				if (selected != null && selected.length > row) {
					if ((selected[row] & (1<<col)) > 0)
						sel.setImageResource(R.drawable.sel_a);
					else
						sel.setImageResource(R.drawable.sel_n);
				}
				else
					sel.setImageResource(R.drawable.sel_n);
				sel.setVisibility(View.VISIBLE);
			}
			else
				sel.setVisibility(View.GONE);
		}
		else {
			// A missing image hides both the picture and its overlay, so it can be neither opened
			// nor selected.
			sel.setVisibility(View.GONE);
			thumb.setVisibility(View.GONE);
		}
	}

	/**
	 * Deletes the image file for index 0 to 2 if it exists; the result of delete is not checked.
	 */
	private void deleteThumbFile(BeanAlamRec rec, int idx) {
		final String path = sdCard.getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), idx);
		File f = new File(path);
		if (f.exists())
			f.delete();
	}

	/**
	 * Rows are recycled, so the listeners and tags are set again on every bind to carry the
	 * current record.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		if (convertView == null) {
			rowView = View.inflate(context,
					R.layout.listitem_alarmrec, null);
		}
		else {
			rowView = convertView;
		}

		TextView lbMsg = (TextView) rowView.findViewById(R.id.lbAlmMsg);
		TextView lbTime = (TextView) rowView.findViewById(R.id.lbAlmTime);
		final ImageView imgThumb1 = (ImageView) rowView.findViewById(R.id.imgAlmRec1);
		final ImageView imgThumb2 = (ImageView) rowView.findViewById(R.id.imgAlmRec2);
		final ImageView imgThumb3 = (ImageView) rowView.findViewById(R.id.imgAlmRec3);
		final ImageView imgSel1 = (ImageView) rowView.findViewById(R.id.imgSel1);
		final ImageView imgSel2 = (ImageView) rowView.findViewById(R.id.imgSel2);
		final ImageView imgSel3 = (ImageView) rowView.findViewById(R.id.imgSel3);
		ImageView imgNoRead = (ImageView) rowView.findViewById(R.id.imgNotRead);

		BeanAlamRec rec = (BeanAlamRec) getItem(position);
		if (rec != null) {
			bindThumb(imgThumb1, imgSel1, rec, 0, position, rowView);
			bindThumb(imgThumb2, imgSel2, rec, 1, position, rowView);
			bindThumb(imgThumb3, imgSel3, rec, 2, position, rowView);
			lbTime.setText(rec.getAlmTime());
			lbMsg.setText(rec.getCamName() + ", " + rec.getAlmMsg());

			// The marker's listener is attached only to unread records; a reused row showing a
			// read record hides the marker instead.
			imgNoRead.setVisibility(rec.isNewRecord() ? View.VISIBLE : View.GONE);
			if (rec.isNewRecord()) {
				imgNoRead.setTag(rec);
				imgNoRead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BeanAlamRec rec = (BeanAlamRec) v.getTag();
						markRead(rec, v);
					}
				});
			}
		}
		else {
			lbMsg.setText("");
			lbTime.setText("");
		}

		return rowView;
	}

	/**
	 * CamAlarmView reads and writes selectMode and selected directly.
	 */
	boolean selectMode;
	// per row: bit n set means thumbnail n is selected
	int[] selected;
	/**
	 * Does nothing if the mode is unchanged, so entering twice keeps earlier picks. Entering
	 * allocates one zeroed mask per row, and leaving drops the array; both redraw the list.
	 */
	public final void setSelectMode(boolean sel) {
		if (selectMode != sel) {
			selectMode = sel;
			if (selectMode) {
				int count = getCount();
				selected = new int[count];
				for (int i = 0; i < count; ++i) {
					selected[i] = 0;
				}
				notifyDataSetChanged();
			}
			else {
				selected = null;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Does nothing outside select mode. A mask of 7 means all three images, so the record is
	 * deleted without checking files. Otherwise the picked files are removed first. If none of the
	 * three files remains, the record is removed too; for example, mask 2 on a record whose files
	 * 0 and 2 are already gone deletes file 1 and then the record. The list is not reloaded here.
	 */
	public final void deleteSelected() {
		if (selectMode) {
			BeanAlamRec rec;
			DBCamStore store = DBCamStore.getInstance(context);
			String path;
			boolean hasAny = false;
			for (int i = 0; i < selected.length; ++i) {
				if (selected[i] != 0) {
					rec = (BeanAlamRec) getItem(i);
					if (rec != null) {
						if ((selected[i] & 1) > 0) {
							deleteThumbFile(rec, 0);
						}
						if ((selected[i] & 2) > 0) {
							deleteThumbFile(rec, 1);
						}
						if ((selected[i]&4) > 0) {
							deleteThumbFile(rec, 2);
						}
						if (selected[i] == 7) {
							store.deleteAlarm(rec.getAlmID());
							continue;
						}
						// drop the record once none of its images is left
						hasAny = false;
						path = sdCard.getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), 0);
						if (new File(path).exists())
							hasAny = true;
						else {
							path = sdCard.getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), 1);
							if (new File(path).exists())
								hasAny = true;
							else {
								path = sdCard.getAlarmImagePath(rec.getUID(), rec.getAlmID(), rec.getAlmTime(), 2);
								if (new File(path).exists())
									hasAny = true;
							}
						}

						if (!hasAny) {
							store.deleteAlarm(rec.getAlmID());
						}
					}
				}
			}
		}
	}

	/**
	 * Records with alarm id 0 are never marked.
	 */
	public final boolean markReadAt(int position, View v) {
		BeanAlamRec rec = (BeanAlamRec) getItem(position);
		if (rec != null && rec.getAlmID() != 0)
			return markRead(rec, v);
		return false;
	}

	/**
	 * Returns false for records already read. v can be the row or the marker itself, since
	 * findViewById also matches the view it is called on.
	 */
	public final boolean markRead(BeanAlamRec rec, View v) {
		if (!rec.isNewRecord())
			return false;
		rec.SetRecordReaded(true);
		DBCamStore store = DBCamStore.getInstance(context);
		store.saveAlarm(rec);
		ImageView imgNoRead = (ImageView) v.findViewById(R.id.imgNotRead);
		imgNoRead.setVisibility(View.GONE);
		return true;
	}
}
