/*
 * Turns a list of ThreadItem objects into rows for an AdapterView and sends each row's four button
 * presses to a ThreadActionListener. The owner supplies the sign-in flag and the joined and
 * created id sets, and getView reads them each time it binds a row. Changes therefore appear only
 * once rows are bound again. The items list is held by reference, so changes the caller makes to
 * it affect the count and the rows.
 */
package es.valtalix.viajiliza;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ThreadListAdapter extends BaseAdapter {
  private final Context context;
  private final List<ThreadItem> items;
  private final LayoutInflater inflater;
  private final ThreadActionListener listener;
  /**
   * Thread ids the user has joined and ids the user created. setMembershipState replaces their
   * whole contents.
   */
  private final Set<String> joinedThreadIds = new HashSet<>();
  private final Set<String> createdThreadIds = new HashSet<>();
  private boolean authenticated;

  interface ThreadActionListener {
    void onJoinRequested(ThreadItem item);
    void onOffersRequested(ThreadItem item);
    void onFlightRequested(ThreadItem item);
    void onHotelRequested(ThreadItem item);
  }

  ThreadListAdapter(Context context, List<ThreadItem> items, ThreadActionListener listener) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.items = items;
    this.listener = listener;
  }

  void setAuthenticated(boolean value) {
    authenticated = value;
  }

  /**
   * Copies the sets into the adapter's own sets, so later changes to the caller's sets have no
   * effect here. A null argument leaves that set empty.
   */
  void setMembershipState(Set<String> joined, Set<String> created) {
    joinedThreadIds.clear();
    if (joined != null) {
      joinedThreadIds.addAll(joined);
    }
    createdThreadIds.clear();
    if (created != null) {
      createdThreadIds.addAll(created);
    }
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids stay the same only while the list order does.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // A recycled row is reused, and inflation happens only when none is given. Every text, enabled
    // state and listener below is set again, so a reused row keeps nothing from its previous item.
    if (row == null) {
      row = inflater.inflate(R.layout.item_thread, parent, false);
    }

    ThreadItem item = items.get(position);
    TextView title = row.findViewById(R.id.thread_title);
    TextView location = row.findViewById(R.id.thread_location);
    TextView meta = row.findViewById(R.id.thread_meta);
    TextView statusBadge = row.findViewById(R.id.thread_status_badge);
    TextView summary = row.findViewById(R.id.thread_summary);
    Button participantButton = row.findViewById(R.id.thread_button_join);
    Button offersButton = row.findViewById(R.id.thread_button_offers);
    Button flightButton = row.findViewById(R.id.thread_button_flight);
    Button hotelButton = row.findViewById(R.id.thread_button_hotel);

    title.setText(item.title);
    location.setText(item.locationLabel());
    meta.setText(
      context.getString(
        R.string.thread_meta_format,
        item.dateRangeLabel(),
        item.participantLabel(),
        ViajilizaApi.localizeStatus(context, item.status)
      )
    );
    statusBadge.setText(ViajilizaApi.localizeStatus(context, item.status));
    summary.setText(item.summary);
    participantButton.setEnabled(authenticated);
    boolean isCreator = createdThreadIds.contains(item.id);
    // A creator also counts as joined. The creator label takes priority and the button is disabled
    // for creators. For example, a signed-in user whose id is only in the joined set sees an
    // enabled leave button, and one in neither set sees join.
    boolean isJoined = joinedThreadIds.contains(item.id) || isCreator;
    participantButton.setText(isCreator ? R.string.action_creator : (isJoined ? R.string.action_leave_thread : R.string.action_join));
    participantButton.setEnabled(authenticated && !isCreator);
    // The same callback fires for both join and leave, so the listener must decide which action
    // applies.
    participantButton.setOnClickListener(v -> listener.onJoinRequested(item));
    offersButton.setOnClickListener(v -> listener.onOffersRequested(item));
    // The flight and hotel buttons are enabled only when the organizer URL is non-empty, and
    // TextUtils.isEmpty treats null as empty. The offers button is always enabled, whatever the
    // sign-in state.
    flightButton.setEnabled(!TextUtils.isEmpty(item.organizerFlightUrl));
    flightButton.setOnClickListener(v -> listener.onFlightRequested(item));
    hotelButton.setEnabled(!TextUtils.isEmpty(item.organizerHotelUrl));
    hotelButton.setOnClickListener(v -> listener.onHotelRequested(item));

    return row;
  }
}
