/*
 * Browses the folders of an online storage service. A client is chosen by service name and signs
 * in. Each folder listing arrives through onCompleteRetrieve, which pushes the previous folder and
 * its listing onto two parallel stacks so that the back key or the header left button can restore
 * them. The client, the stacks, the current folder and the adapter live in a static map keyed by a
 * random identifier saved in the arguments. They persist across view re-creation and are dropped
 * in onDestroy. Subclasses handle file taps and may filter each listing.
 */
package com.epson.ilabel.onlineservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.FragmentBase;
import com.epson.ilabel.R;
import com.epson.ilabel.common.AlertDialogFragment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class OnlineServiceFragmentBase extends FragmentBase
		implements OnlineServiceClient.AuthenticateCallback, OnlineServiceItem.RetrieveCallback
{
	/**
	 * ClientKey through ItemAdapterKey index the map returned by dataStore(), while
	 * RetrieveRequestCodeKey and ObjectIdentifierKey are keys in the arguments Bundle.
	 */
	private static final String ClientKey = "Client";
	private static final String ItemListStackKey = "ItemListStack";
	private static final String ItemStackKey = "ItemStack";
	private static final String CurrentDirectoryItemKey = "CurrentDirectoryItem";
	private static final String ItemAdapterKey = "ItemAdapter";
	private static final String RetrieveRequestCodeKey = "RetrieveRequestCode";
	private static final String ObjectIdentifierKey = "ObjectIdentifier";

	private TextView mSignInTextView;
	private View mProgressView;
	private ListView mListView;
	/**
	 * Shared by every instance and keyed by objectIdentifier(). It holds the objects that are not
	 * put into the arguments Bundle, and an entry is removed only by deleteDataStore.
	 */
	static private Map<String, Map<String, Object>> DataStore = new HashMap<>();

	////////////////////////////////////////////////////////////////////////////

	public void setServiceName(String serviceName)
	{
		// Uses getArguments() directly, so the fragment must already have an arguments Bundle when
		// this is called.
		getArguments().putString("ServiceName", serviceName);
		setTitle(serviceName);
	}

	private String getServiceName()
	{
		return getArguments().getString("ServiceName");
	}

	private String objectIdentifier()
	{
		// The identifier is created lazily on the first call and stored in the arguments, so every
		// later call on this instance finds the same map entry.
		String identifier = getArguments().getString(ObjectIdentifierKey);
		if (TextUtils.isEmpty(identifier))
		{
			identifier = UUID.randomUUID().toString();
			getArguments().putString(ObjectIdentifierKey, identifier);
		}
		return identifier;
	}

	private Map<String, Object> dataStore()
	{
		String identifier = objectIdentifier();
		// On first use for this identifier an empty map is created and registered.
		Map<String, Object> store = DataStore.get(identifier);
		if (store == null)
		{
			store = new HashMap<>();
			DataStore.put(identifier, store);
		}
		return store;
	}

	private void deleteDataStore()
	{
		DataStore.remove(objectIdentifier());
	}

	////////////////////////////////////////////////////////////////////////////

	private OnlineServiceClient getClient()
	{
		return (OnlineServiceClient)(dataStore().get(ClientKey));
	}

	private void setClient(OnlineServiceClient client)
	{
		dataStore().put(ClientKey, client);
	}

	private Deque<List<OnlineServiceItem>> itemListStack() { 
		// Holds earlier adapter listings. It grows in step with itemStack, and popToParent pops
		// both together.
		Deque<List<OnlineServiceItem>> stack = 
			(Deque<List<OnlineServiceItem>>)(dataStore().get(ItemListStackKey));
		if (stack == null){
			stack = new ArrayDeque<List<OnlineServiceItem>>();
			dataStore().put(ItemListStackKey, stack);
		}
		return stack;
		}

	private Deque<OnlineServiceItem> itemStack() { 
		// Holds the directory items above the current one. The last element is the immediate
		// parent.
		Deque<OnlineServiceItem> stack = 
			(Deque<OnlineServiceItem>)(dataStore().get(ItemStackKey));
		if (stack == null){
			stack = new ArrayDeque<>();
			dataStore().put(ItemStackKey, stack);
		}
		return stack;
	}

	protected OnlineServiceItem getCurrentDirectoryItem()
	{
		return (OnlineServiceItem)(dataStore().get(CurrentDirectoryItemKey));
	}

	private void setCurrentDirectoryItem(OnlineServiceItem item)
	{
		if (item == null)
		{
			dataStore().remove(CurrentDirectoryItemKey);
		}
		else
		{
			dataStore().put(CurrentDirectoryItemKey, item);
		}
	}

	private ItemAdapter adapter()
	{
		// Created with the activity on the first call and then reused, so a re-created view gets
		// the same adapter with its current listing.
		ItemAdapter adapter = (ItemAdapter)(dataStore().get(ItemAdapterKey));
		if (adapter == null)
		{
			adapter = new ItemAdapter(getActivity());
			dataStore().put(ItemAdapterKey, adapter);
		}
		return adapter;
	}

	private void setRetrieveRequestCode(int requestCode)
	{
		// Holds the code of the latest retrieve. onCompleteRetrieve drops results carrying any
		// other code and sets it to -1 after a match.
		getArguments().putInt(RetrieveRequestCodeKey, requestCode);
	}

	private int getRetrieveRequestCode()
	{
		return getArguments().getInt(RetrieveRequestCodeKey);
	}

	private OnlineServiceClient createServiceClient()
	{
		OnlineServiceClient client = null;
		// Compares against localized string resources. Any other name yields null, and
		// onViewCreated then returns before setting the adapter or the item click listener.
		if (TextUtils.equals(getServiceName(), getString(R.string.OnlineService_Dropbox)))
		{
			client = new DropboxClient(getActivity());
		}
		else if (TextUtils.equals(getServiceName(), getString(R.string.OnlineService_GoogleDrive)))
		{
			client = new GoogleDriveClient(getActivity());
		}
		return client;
	}

	private void setWaitingAuthenticationResult(boolean flag)
	{
		// Set in authenticateIfNeeded and cleared in onAuthenticateResult. While it is set,
		// onResume forwards to the client and further sign-in requests are ignored.
		getArguments().putBoolean("IsWaitingAuthenticationResult", flag);
	}

	private boolean isWaitingAuthenticationResult()
	{
		return getArguments().getBoolean("IsWaitingAuthenticationResult");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setContentResourceId(R.layout.fragment_online_service);
		setHeaderRightButtonType(HeaderButtonType.Custom);
		setHeaderLeftButtonType(HeaderButtonType.Custom);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected OnlineServiceClient getServiceClient()
	{
		return getClient();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// These views are cached for showProgressView, hideProgressView and
		// updateAuthenticationsStates.
		mListView = getListView();
		mProgressView = getProgressView();
		mSignInTextView = getSignInTextView();

		// バックキーで親ディレクトリに戻る。
		view.setFocusableInTouchMode(true);
		// The view must be focusable and focused to receive key events. When popToParent returns
		// false the back key is not consumed, so default back handling runs.
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
				{
					return popToParent();
				}
				return false;
			}
		});

		// A client already in the store is reused when the view is re-created. A new client is
		// created only the first time.
		OnlineServiceClient client = getClient();
		boolean isNewClient = false;
		if (client == null)
		{
			client = createServiceClient();
			setClient(client);
			isNewClient = true;
		}
		if (client == null) {  return;  }

		mListView.setAdapter(adapter());

		// シングルタップでクリックイベント発生
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ItemAdapter adapter = adapter();
				// The position indexes the adapter's current list, which is the folder being
				// shown.
				OnlineServiceItem item = adapter.getItems().get(position);
				if (item.type() == OnlineServiceItem.Type.Directory)
				{
					showProgressView();
					retrieveContent(item);
				}
				else
				{
					onFileItemClick(item, position);
				}
			}
		});

		// 新規作成したクライアントが認証済みの場合のみ認証処理を行う。
		if (isNewClient && client.isAuthenticated())
		{
			// A reused client skips this, so re-creating the view does not restart loading. A new
			// client that is not yet authenticated waits for the header right button.
			authenticateIfNeeded();
		}
		updateAuthenticationsStates();
		updateCurrentDirectory();
	}

	@Override
	public void onDestroy()
	{
		// Removing the entry stops the static map from keeping the client, stacks and adapter
		// after the fragment is gone.
		deleteDataStore();
		super.onDestroy();
	}

	private boolean popToParent()
	{
		// pollLast returns null on an empty stack, which clears the current folder. Trace: after
		// opening X from root, itemStack is [root] and itemListStack is [rootList]. Back restores
		// root and rootList. Back again clears the current folder, finds no listing and returns
		// false.
		setCurrentDirectoryItem(itemStack().pollLast());
		updateCurrentDirectory();

		List<OnlineServiceItem> items;
		items = itemListStack().pollLast();
		boolean result = false;
		if (items != null)
		{
			adapter().setItems(items);
			result = true;
		}
		return result;
	}

	private void updateCurrentDirectory()
	{
		// The left button shows only while itemStack is non-empty. With [root, X] while viewing Y,
		// the title is Y and the button reads X. With [root] while viewing X, the button reads the
		// service name.
		OnlineServiceItem topItem = itemStack().peekLast();
		String displayText = getServiceName();
		Button button = getHeaderLeftButton();
		if (topItem != null)
		{
			if (getCurrentDirectoryItem() != null)
			{
				displayText = getCurrentDirectoryItem().name();
			}
			button.setVisibility(View.VISIBLE);
			String backButtonTitle = itemStack().size() > 1 ? topItem.name() : getServiceName();
			button.setText(backButtonTitle);
		}
		else
		{
			button.setVisibility(View.INVISIBLE);
			button.setText(null);
		}
		setTitle(displayText);
	}

	protected ListView getListView()
	{
		return (ListView)(getView().findViewById(R.id.list_item));
	}

	protected View getProgressView()
	{
		return (getView().findViewById(R.id.layout_progress));
	}

	protected TextView getSignInTextView()
	{
		return (TextView)(getView().findViewById(R.id.text_sign_in));
	}

	protected void showProgressView()
	{
		mProgressView.setVisibility(View.VISIBLE);
	}

	protected void hideProgressView()
	{
		mProgressView.setVisibility(View.GONE);
	}

	private void retrieveContent(OnlineServiceItem item)
	{
		// Yields a non-negative code below Integer.MAX_VALUE. It is stored before the request so
		// the reply can be matched.
		int requestCode = (int)(Math.random() * Integer.MAX_VALUE);
		setRetrieveRequestCode(requestCode);
		item.retrieveContent(getActivity(), getTag(), requestCode, getActivity().getCacheDir());
	}

	protected void updateAuthenticationsStates()
	{
		// The list is shown only when signed in. Otherwise the sign-in prompt replaces it and the
		// right button offers Sign in.
		if (getClient().isAuthenticated())
		{
			getHeaderRightButton().setText(R.string.Sign_out);
			mListView.setVisibility(View.VISIBLE);
			mSignInTextView.setVisibility(View.GONE);
		}
		else
		{
			getHeaderRightButton().setText(R.string.Sign_in);
			mListView.setVisibility(View.GONE);
			mSignInTextView.setVisibility(View.VISIBLE);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Sign-in flows that go through another activity report back here, and the client consumes
		// the result.
		getClient().handleOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (isWaitingAuthenticationResult())
		{
			getClient().handleOnResume();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		getClient().handleRequestPermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onClickHeaderRightButton(Button button)
	{
		// When signed in, the button signs out. Both stacks, the listing and the current folder
		// are cleared before updateCurrentDirectory runs, so the left button ends hidden and the
		// title falls back to the service name.
		if (! getClient().isAuthenticated())
		{
			authenticateIfNeeded();
		}
		else
		{
			getClient().resetAuthenticationInfo();
			itemListStack().clear();
			adapter().setItems(null);
			updateAuthenticationsStates();
			setCurrentDirectoryItem(null);
			itemStack().clear();
			updateCurrentDirectory();
		}
	}

	@Override
	protected void onClickHeaderLeftButton(Button button)
	{
		popToParent();
	}

	private void authenticateIfNeeded()
	{
		// Prevents a second request while one is pending. The progress view stays visible until
		// onAuthenticateResult.
		if (! isWaitingAuthenticationResult())
		{
			showProgressView();
			setWaitingAuthenticationResult(true);
			getClient().authenticateIfNeeded(getActivity(), getTag());
		}
	}

	// 認証結果取得コールバック。
	//   result      認証結果。
	//   information 認証成功の場合に取得対象として使用される。
	@Override
	public void onAuthenticateResult(OnlineServiceClient client,
		OnlineServiceClient.AuthenticateResult result, OnlineServiceItem information)
	{
		// A null activity means the fragment is detached, so nothing is touched.
		if (getActivity() == null)
		{
			return;
		}
		setWaitingAuthenticationResult(false);
		updateAuthenticationsStates();
		// On success the returned item becomes the first listing, and the progress view stays
		// until onCompleteRetrieve. Any result other than Success or Failure hides progress
		// without a dialog.
		if (result == OnlineServiceClient.AuthenticateResult.Success)
		{
			retrieveContent(information);
		}
		else
		{
			hideProgressView();
			if (result == OnlineServiceClient.AuthenticateResult.Failure)
			{
				AlertDialogFragment dlgFragment = new AlertDialogFragment();
				dlgFragment.setMessage(R.string.Failed_to_sign_in);
				dlgFragment.setPositiveButton(R.string.OK);
				dlgFragment.show(getParentFragmentManager(), "");
			}
		}
	}

	private int getAlertStringId()
	{
		return R.string.Offline_Alert;
	}

	@Override
	public void onCompleteRetrieve(OnlineServiceItem item, int requestCode, OnlineServiceItem.CommunicationResult communicationResult,
		File file, List<OnlineServiceItem> items)
	{
		// Replies from earlier requests are dropped. After a match the code becomes -1, which the
		// random formula never produces, so a repeated reply is also ignored.
		if (requestCode != getRetrieveRequestCode())
		{
			return;
		}
		if (getActivity() == null)
		{
			return;
		}
		setRetrieveRequestCode(-1);

		hideProgressView();

		// The do-while(false) lets break leave early. A success for a non-directory item or with a
		// null list only hides progress.
		do
		{
			if (communicationResult == OnlineServiceItem.CommunicationResult.Success)
			{
				if (item.type() != OnlineServiceItem.Type.Directory || items == null) { break; }
				// The first listing pushes nothing because no folder is current yet. From then on,
				// each opened folder pushes its parent.
				if (getCurrentDirectoryItem() != null)
				{
					itemStack().add(getCurrentDirectoryItem());
				}
				setCurrentDirectoryItem(item);
				updateCurrentDirectory();

				items = filterItems(items);

				// The adapter's list is null only before the first listing. After that, the
				// previous list object is kept as it is for popToParent.
				if (adapter().getItems() != null)
				{
					itemListStack().add(adapter().getItems());
				}
				adapter().setItems(items);
			}
			else
			{
				if (communicationResult == OnlineServiceItem.CommunicationResult.AuthenticationError)
				{
					// 認証情報を破棄して未認証状態に戻す。
					getClient().resetAuthenticationInfo();
					updateAuthenticationsStates();
				}
				// getAlertStringId also returns R.string.Offline_Alert, so every error shows the
				// same message.
				int messageResourceId = getAlertStringId();
				if (communicationResult == OnlineServiceItem.CommunicationResult.OfflineError)
				{
					messageResourceId = R.string.Offline_Alert;
				}
				AlertDialogFragment dlgFragment = new AlertDialogFragment();
				dlgFragment.setMessage(messageResourceId);
				dlgFragment.setPositiveButton(R.string.OK);
				dlgFragment.show(getParentFragmentManager(), "");
			}
		}
		while (false);
	}

	////////////////////////////////////////////////////////////////////////////

	protected List<OnlineServiceItem> filterItems(List<OnlineServiceItem> items) { return items; }

	/**
	 * Called for rows whose type is not Directory, which includes items whose type() is null. The
	 * position is the row index in the current listing.
	 */
	protected abstract void onFileItemClick(OnlineServiceItem item, int position);

	////////////////////////////////////////////////////////////////////////////

	private static class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<OnlineServiceItem> mItems;

		ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		void setItems(List<OnlineServiceItem> items) {
			// Keeps the given list reference, and null is allowed, in which case getCount returns
			// 0.
			mItems = items;
			notifyDataSetChanged();
		}

		List<OnlineServiceItem> getItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				// Rows are inflated only when no recycled view exists. The holder saved in the tag
				// avoids repeated findViewById calls.
				convertView = mInflater.inflate(R.layout.item_online_service, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView)(convertView.findViewById(R.id.image_item_icon));
				holder.textView = (TextView)(convertView.findViewById(R.id.text_item_name));
				holder.imageView.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			final OnlineServiceItem item = mItems.get(position);
			// Every type other than Directory, including null, gets the file icon.
			if (item.type() == OnlineServiceItem.Type.Directory) {
				holder.imageView.setImageResource(R.drawable.directory_e);
			} else {
				holder.imageView.setImageResource(R.drawable.file_e);
			}
			holder.textView.setText(item.name());
			return convertView;
		}

		private static class ViewHolder {

			public ImageView imageView;
			public TextView textView;
		}
	}
}
