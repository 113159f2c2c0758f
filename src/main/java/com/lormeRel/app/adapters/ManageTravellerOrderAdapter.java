/*
 * Shows a traveller's orders in a RecyclerView with two row layouts, chosen per row by the order's
 * status. getItemViewType compares the status, in any letter case, with string resources:
 * received, cancelled or rejected orders get a swipeable row with a delete button, and all others
 * get a plain row. onCreateViewHolder inflates the layout for that type, and onBindViewHolder
 * hands the order to the matching holder's bind. Deletion and item clicks are passed to the
 * DeleteCard and onItemClickListeners callbacks as adapter positions. The list itself changes only
 * through remove or removes.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.ManageTravellerOrder.DataBeanX;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the swipe library's RecyclerSwipeAdapter, which supplies mItemManger to track which
 * SwipeLayout rows are open.
 */
public class ManageTravellerOrderAdapter extends RecyclerSwipeAdapter {

	/**
	 * Log tag used when bind logs each deletable order's status.
	 */
	private static final String TAG = "ManageOrderAdapter";
	Context moContext;
	/**
	 * The same list object the caller passed to the constructor, not a copy, so changes made
	 * outside the adapter show up here only after a notify call.
	 */
	private List<DataBeanX.DataBean> moOrderArray;
	private onItemClickListeners moOnItemClickListeners;

	private DeleteCard moOnDeleteClickListener;
	/**
	 * Type 1 marks a row that can be deleted and type 2 a row that cannot; only these two values
	 * come from getItemViewType.
	 */
	private static final int VIEW_TYPE_MESSAGE_SENT = 1;
	private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;


	/**
	 * Removes one row and animates it out; an index outside the list makes List.remove throw
	 * before any notify happens.
	 */
	public void remove(int position) {
		moOrderArray.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public int getItemViewType(int position)
	{

		// Needs a non-null status on every order, since equalsIgnoreCase is called on it directly.
		DataBeanX.DataBean loOrder=moOrderArray.get(position);


		SharedPreferenceManager loSharedPreferenceManager =new SharedPreferenceManager(moContext);
		// finished orders can be swiped away and deleted
		if(loOrder.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_received))
				|| loOrder.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled))
				|| loOrder.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))

				)
		{
			// Makes onCreateViewHolder use the swipe layout with a delete button.
			return VIEW_TYPE_MESSAGE_SENT;
		}
		else
		{
			// Any other status, including unknown ones, gets the plain row without a delete
			// button.
			return VIEW_TYPE_MESSAGE_RECEIVED;
		}


	}

	/**
	 * Holder for deletable rows; besides the shared text and image views it keeps the SwipeLayout
	 * and the delete button from the swipe layout.
	 */
	public class ViewHolderCanDelete extends RecyclerView.ViewHolder {
		public View layout;
		public TextView moTxtOrderNo, moTxtStatus, moTxtUserName;
		public TextView moTxtHome, moTxtDestination, moTxtTravelDate, moTxtPrice;
		public ImageView moImgLogo;
		public LinearLayout moRlItems;
		SwipeLayout swipeLayout;
		ImageView buttonDelete;

		public ViewHolderCanDelete(View v) {
			super(v);
			layout = v;
			moTxtOrderNo = (TextView) v.findViewById(R.id.txtOrderNo);
			moTxtStatus = (TextView) v.findViewById(R.id.txtStatus);
			moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
			moTxtHome = (TextView) v.findViewById(R.id.txtHome);
			moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
			moTxtTravelDate = (TextView) v.findViewById(R.id.txtTravelDate);
			moTxtPrice = (TextView) v.findViewById(R.id.txtPrice);
			moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
			moRlItems = (LinearLayout) v.findViewById(R.id.rlItems);
			swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
			buttonDelete = (ImageView) v.findViewById(R.id.delete);

			// Hides the price block in this row even though bind still fills moTxtPrice.
			v.findViewById(R.id.llPriceLayout).
					setVisibility(View.GONE);
		}

		/**
		 * The delete and click callbacks read the holder's current adapter position when they run,
		 * so a shift in the list after this bind does not change what they receive.
		 */
		void bind(DataBeanX.DataBean foOrderArray, final int position) {

			// LayDown leaves the delete button in place while the row content slides off it.
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
			// Registers this row's SwipeLayout with the item manager under its position, so open
			// and close state follows the position when holders are recycled.
			mItemManger.bindView(itemView, position);


			// Deletion needs confirmation; "No" only closes the dialog and leaves the row swiped
			// open.
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(moContext)
							.setMessage("Are you sure you want to delete?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Reads the position when "Yes" is pressed, so rows that moved
									// while the dialog was open still give the right index;
									// NO_POSITION means the row is already gone, and the callback
									// is skipped.
									int liPosition = getAdapterPosition();
									if (liPosition != RecyclerView.NO_POSITION) {
										// Passes the order id and the position, and the adapter's
										// list is left as it is; removing the row is left to the
										// DeleteCard implementation, for example through remove.
										moOnDeleteClickListener.onClickDelete(foOrderArray.getId(), liPosition);
									}
									// Runs even when the callback was skipped, so no swiped-open
									// layout is left behind.
									mItemManger.removeShownLayouts(swipeLayout);
									mItemManger.closeAllItems();
								}
							})
							.setNegativeButton("No", null)
							.show();
				}
			});
			// Reports a tap on the row content by adapter position, not by order id; the listener
			// has to look the order up itself.
			moRlItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int liPosition = getAdapterPosition();
					if (liPosition != RecyclerView.NO_POSITION) {
						moOnItemClickListeners.onItemClickListener(liPosition);
					}
				}
			});

			int id = foOrderArray.getId();
			// The order id, an int, is shown as text by concatenating it with an empty string.
			moTxtOrderNo.setText(id + "");
			String lsImgUrl = foOrderArray.getCard().getImage();
			// The launcher icon appears while the card image loads and stays if loading fails.
			Picasso.with(moContext).load(lsImgUrl).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher)
					.error(R.mipmap.ic_launcher).into(moImgLogo);


			Log.i(TAG,"foOrderArray.getStatus() "+foOrderArray.getStatus());

			// Picks the status badge background from the first status resource that matches in any
			// letter case, so two statuses can share a colour, such as placed and coming-home both
			// green.
			if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_placed))) {
				moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_processing))) {
				moTxtStatus.setBackgroundResource(R.drawable.orange_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled))) {
				moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_delevered))) {
				moTxtStatus.setBackgroundResource(R.drawable.violet_full_round_bg);

			}   else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_arrived))) {
				moTxtStatus.setBackgroundResource(R.drawable.blue_round_bg);

			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_got_item))) {
				moTxtStatus.setBackgroundResource(R.drawable.yellow_round_bg);

			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_out_for_del))) {
				moTxtStatus.setBackgroundResource(R.drawable.indigo_round_bg);

			}else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_comming_home))) {
				moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
			}
			else if(foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))) {
				moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
			}else if (moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_received))) {
			moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);


		}
			else {
				// A status matching none of the resources gets a plain white background, which
				// also clears any colour left over from a recycled row.
				moTxtStatus.setBackgroundResource(R.color.white);

			}


			moTxtStatus.setText(foOrderArray.getStatus());
			moTxtUserName.setText(foOrderArray.getTraveller().getUsername());
			moTxtHome.setText(foOrderArray.getTraveller_profile().getHome().getCountry_name());
			moTxtDestination.setText(foOrderArray.getTraveller_profile().getDestination().getCountry_name());
			try {
				// URL-decodes the currency, so percent escapes and '+' become characters, then
				// adds a space and the price; if decoding throws, the view keeps whatever text it
				// already had.
				moTxtPrice.setText(URLDecoder.decode(foOrderArray.getCard().getCurrency(), "UTF-8") + " " + foOrderArray.getCard().getPrice());

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Each date is formatted twice, once for the emptiness check and once for the value;
			// an empty result shows "N/A".
			String lsStartDate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date())) ? "N/A" : Common
					.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date());
			String lsEndDate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date())) ? "N/A" : Common
					.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date());

			// Example: an empty start and an end formatted as X give "N/A to X".
			moTxtTravelDate.setText(lsStartDate + " to " + lsEndDate);
		}

	}

	/**
	 * Holder for rows that cannot be deleted; it has no SwipeLayout or delete button, and the item
	 * manager is never told about these rows.
	 */
	public class ViewHolderCanNotDelete extends RecyclerView.ViewHolder {
		public View layout;
		public TextView moTxtOrderNo, moTxtStatus, moTxtUserName;
		public TextView moTxtHome, moTxtDestination, moTxtTravelDate, moTxtPrice;
		public ImageView moImgLogo;
		public LinearLayout moRlItems;


		public ViewHolderCanNotDelete(View v) {
			super(v);
			layout = v;
			moTxtOrderNo = (TextView) v.findViewById(R.id.txtOrderNo);
			moTxtStatus = (TextView) v.findViewById(R.id.txtStatus);
			moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
			moTxtHome = (TextView) v.findViewById(R.id.txtHome);
			moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
			moTxtTravelDate = (TextView) v.findViewById(R.id.txtTravelDate);
			moTxtPrice = (TextView) v.findViewById(R.id.txtPrice);
			moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
			moRlItems = (LinearLayout) v.findViewById(R.id.rlItems);

			v.findViewById(R.id.llPriceLayout).
					setVisibility(View.GONE);
		}

		void bind(DataBeanX.DataBean foOrderArray, final int position) {


			// Same position-based click handling as the deletable row.
			moRlItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int liPosition = getAdapterPosition();
					if (liPosition != RecyclerView.NO_POSITION) {
						moOnItemClickListeners.onItemClickListener(liPosition);
					}
				}
			});

			int id = foOrderArray.getId();
			moTxtOrderNo.setText(id + "");
			String lsImgUrl = foOrderArray.getCard().getImage();
			Picasso.with(moContext).load(lsImgUrl).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher)
					.error(R.mipmap.ic_launcher).into(moImgLogo);

			// Same status-to-colour chain as the deletable row, without the received branch,
			// because received orders always get the deletable type.
			if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_placed))) {
				moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_processing))) {
				moTxtStatus.setBackgroundResource(R.drawable.orange_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled))) {
				moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_delevered))) {
				moTxtStatus.setBackgroundResource(R.drawable.violet_full_round_bg);

			}  else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_arrived))) {
				moTxtStatus.setBackgroundResource(R.drawable.blue_round_bg);

			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_got_item))) {
				moTxtStatus.setBackgroundResource(R.drawable.yellow_round_bg);

			} else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_out_for_del))) {
				moTxtStatus.setBackgroundResource(R.drawable.indigo_round_bg);

			}else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_comming_home))) {
				moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
			}
			else if(foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))) {
				moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
			}else {
				moTxtStatus.setBackgroundResource(R.color.white);

			}


			moTxtStatus.setText(foOrderArray.getStatus());
			moTxtUserName.setText(foOrderArray.getTraveller().getUsername());
			moTxtHome.setText(foOrderArray.getTraveller_profile().getHome().getCountry_name());
			moTxtDestination.setText(foOrderArray.getTraveller_profile().getDestination().getCountry_name());
			try {
				moTxtPrice.setText(URLDecoder.decode(foOrderArray.getCard().getCurrency(), "UTF-8") + " " + foOrderArray.getCard().getPrice());

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String lsStartDate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date())) ? "N/A" : Common
					.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date());
			String lsEndDate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date())) ? "N/A" : Common
					.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date());

			moTxtTravelDate.setText(lsStartDate + " to " + lsEndDate);
		}

	}


	/**
	 * Like remove, but refreshes every row without animation, which also rebinds the positions the
	 * swipe manager stores for later rows.
	 */
	public void removes(int i) {
		moOrderArray.remove(i);
		notifyDataSetChanged();
	}

	/**
	 * Keeps the given list and both callbacks as they are; the callbacks are called without null
	 * checks, so both must be non-null before a row is tapped or deleted.
	 */
	public ManageTravellerOrderAdapter(Context foContext, ArrayList<DataBeanX.DataBean> foOrderArray,
									   DeleteCard foOnDeleteClickListener, onItemClickListeners foOnItemClickListeners) {
		moOrderArray = foOrderArray;
		moContext = foContext;
		moOnDeleteClickListener = foOnDeleteClickListener;
		moOnItemClickListeners = foOnItemClickListeners;

	}

	/**
	 * Type 1 inflates item_manage_traveler_order and type 2 inflates item_manage_order.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view;
		if(viewType==VIEW_TYPE_MESSAGE_SENT)
		{
			view = inflater.inflate(R.layout.item_manage_traveler_order, parent, false);

			return new ViewHolderCanDelete(view);
		}
		else
		{
			if(viewType==VIEW_TYPE_MESSAGE_RECEIVED)
			{
				view = inflater.inflate(R.layout.item_manage_order, parent, false);
				return new ViewHolderCanNotDelete(view);
			}
		}


		// Reached only for a type other than 1 or 2, which getItemViewType never returns.
		return null;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Binds by the position RecyclerView passes, which at bind time matches the position
		// getItemViewType used to pick the holder.
		DataBeanX.DataBean loOrder=moOrderArray.get(position);

		// The holder's type was fixed at creation from getItemViewType, so each cast matches the
		// holder class made for that type.
		switch (holder.getItemViewType()) {
			case VIEW_TYPE_MESSAGE_SENT:
			{
				((ViewHolderCanDelete) holder).bind(loOrder,position);
			}
			break;
			// This case runs on into default, which only breaks, so nothing else happens after
			// bind.
			case VIEW_TYPE_MESSAGE_RECEIVED:
			{
				((ViewHolderCanNotDelete) holder).bind(loOrder,position);
			}
			default:
				break;
		}

	}

	@Override
	public int getItemCount() {
		// Empty list gives zero rows, and no view type or bind calls are made.
		return moOrderArray.size();
	}

	@Override
	public int getSwipeLayoutResourceId(int i) {
		// The item manager looks up this id in each bound row to find its SwipeLayout.
		return R.id.swipe;
	}

}
