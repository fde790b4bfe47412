/*
 * Shows one service's sections in a drawer list and lets the user sign out of that service or
 * remove it. newInstance packs the service id, page key, title and a JSON section item into the
 * arguments. onCreateView reads them and fills the list in one of two ways: from that JSON item
 * when the page key is empty, or through loadItems otherwise. The toolbar menu holds a single
 * entry that opens the confirm dialog built by signOut, and list clicks open feeds or folders.
 */
package app.drawer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallback;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.core.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLinkHandler;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Flap;
import flipboard.service.SocialService;

import java.util.List;

import app.json.JsonHelper;

import ads.IntentFactory;

import app.util2.StringFormatter;

public class SignOutFragment extends LifecycleFragment implements AdapterView.OnItemClickListener {

	/**
	 * Read from the arguments in onCreateView and read again by the dialog callbacks when they
	 * unlink the service.
	 */
	String serviceId;
	private FLToolbar toolbar;
	private ListView listView;
	/**
	 * Set only when a page key is present, and it picks both the menu label and the removal form
	 * of the confirm dialog.
	 */
	private boolean isGoogleReader;

	/**
	 * All four values travel as strings in the arguments, so they survive fragment re-creation;
	 * sectionListItem is JSON that JsonHelper parses later.
	 */
	public static SignOutFragment newInstance(String serviceId, String pageKey, String title, String sectionListItem) {
		Bundle arguments = new Bundle();
		arguments.putString("service_id", serviceId);
		arguments.putString("pageKey", pageKey);
		arguments.putString("title", title);
		arguments.putString("sectionListItem", sectionListItem);
		SignOutFragment fragment = new SignOutFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * No dialog opens while isTouching is true. Otherwise the dialog takes one of three forms:
	 * removal when the flag is set; log-out of the app's own account, whose confirm finishes the
	 * activity and then logs out; or log-out of any other service, whose confirm unlinks the
	 * service and then finishes.
	 */
	public void signOut() {
		if (FlipboardManager.getInstance2().isTouching()) {
			return;
		}
		final String serviceName = FlipboardManager.getInstance2().getConfigServiceOrDefault(this.serviceId).getName();
		// The host must be a FlipboardActivity, or this cast throws ClassCastException.
		final FlipboardActivity activity = (FlipboardActivity) getActivity();
		AlertDialogFragment dialogFragment = new AlertDialogFragment();
		dialogFragment.setNegativeButton(R.string.cancel_button);
		if (isGoogleReader) {
			dialogFragment.setTitle(activity.getString(R.string.confirm_remove_gr_title));
			dialogFragment.setMessage(activity.getString(R.string.confirm_remove_gr_msg));
			dialogFragment.setPositiveButton(R.string.remove_button);
			dialogFragment.setCallback(new DialogCallback() {
				@Override
				public void onConfirm(DialogFragment fragment) {
					fragment.dismiss();
					FlipboardManager.getInstance2().unlinkService(serviceId);
					getActivity().finish();
				}
			});
		} else {
			dialogFragment.setTitle(StringFormatter.format(activity.getString(R.string.confirm_log_out_title_format), serviceName));
			dialogFragment.setPositiveButton(R.string.log_out);
			// A null service id falls through to the generic log-out branch instead of throwing.
			if (this.serviceId != null && this.serviceId.equals("flipboard")) {
				dialogFragment.setMessageResource(R.string.confirm_sign_out_msg_flipboard);
				dialogFragment.setCallback(new DialogCallback() {
					@Override
					public void onConfirm(DialogFragment fragment) {
						fragment.dismiss();
						// Finishing uses the activity captured in signOut, while
						// logoutWithActivity receives whatever getActivity returns after that
						// finish call.
						activity.finish();
						FlipboardManager.getInstance2().logoutWithActivity(getActivity());
					}
				});
			} else {
				dialogFragment.setMessage(StringFormatter.format(activity.getString(R.string.confirm_sign_out_msg_format), serviceName));
				dialogFragment.setCallback(new DialogCallback() {
					@Override
					public void onConfirm(DialogFragment fragment) {
						fragment.dismiss();
						FlipboardManager.getInstance2().unlinkService(serviceId);
						getActivity().finish();
					}
				});
			}
		}
		dialogFragment.show(activity.getSupportFragmentManager(), "sign_out");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the fragment has no activity, toolbar setup is skipped.
		FlipboardActivity activity = getActivityOrNull();
		if (activity != null) {
			activity.setupToolbar(toolbar);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first leaves the single sign-out entry as the only menu item.
		menu.clear();
		int signOutId = isGoogleReader ? R.string.remove_button : R.string.log_out;
		menu.add(0, R.id.menu_sign_out, 0, signOutId);
		// A listener is added each time the menu is created; it handles only menu_sign_out and
		// returns false for any other id.
		toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				int itemId = menuItem.getItemId();
				if (itemId == R.id.menu_sign_out) {
					signOut();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
		this.toolbar = view.findViewById(R.id.toolbar);
		this.listView = view.findViewById(R.id.menu_list_common);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		// Arguments are assumed present, so a fragment built without newInstance throws here.
		serviceId = args.getString("service_id");
		ConfigService service = FlipboardManager.getInstance2().getConfigServiceOrDefault(serviceId);
		listView.setOnItemClickListener(this);

		String title = args.getString("title");
		String pageKey = args.getString("pageKey");
		// An empty or null page key means the children already come in the JSON argument, so
		// nothing is fetched; a null parse result leaves the list empty.
		if (TextUtils.isEmpty(pageKey)) {
			toolbar.setTitle(title);
			SectionListItem item = JsonHelper.fromJson(args.getString("sectionListItem"), SectionListItem.class);
			if (item != null) {
				for (ContentDrawerListItem listItem : item.getChildren()) {
					view.adapter.addItem(listItem);
				}
			}
		} else {
			// A title passed in wins; otherwise three service ids get fixed beta-suffixed titles
			// and every other service uses its config name.
			if (title == null) {
				if ("bluesky".equals(service.id)) {
					title = "Bluesky (beta)";
				} else if ("pixelfed".equals(service.id)) {
					title = "Pixelfed (beta)";
				} else if ("mastodon".equals(service.id)) {
					title = "Mastodon (beta)";
				} else {
					title = service.getName();
				}
			}
			toolbar.setTitle(title);
			// serviceId is dereferenced here, so a null id throws NullPointerException in this
			// branch.
			isGoogleReader = serviceId.equals("googlereader");
			loadItems(view, service, args.getString("pageKey"));
		}
		return view;
	}

	/**
	 * Fetches one page of subsections for the current user. An error and an empty or null item
	 * list both show the no_items message. Otherwise the adapter is filled inside runOnMain, with
	 * the account row first when there is one.
	 */
	private void loadItems(final ContentDrawerView drawer, final ConfigService service, String pageKey) {
		SocialService user = FlipboardManager.getInstance2().getCurrentUser();
		FlipboardManager.getInstance2().getFlap().getSubsections(user, service, pageKey,
				new Flap.SectionListCallback() {

					@Override
					public void onError(String message) {
						drawer.showEmptyMessage(R.string.no_items, false);
					}

					@Override
					public void onSuccess(SectionListResult result) {
						List<ContentDrawerListItem> items = result.getItems();
						if (items == null || items.isEmpty()) {
							drawer.showEmptyMessage(R.string.no_items, false);
						} else {
							Account account;
							// Only the app's own service prepends the user's account row; every
							// other service passes null and gets no such row.
							if (service.id.equals("flipboard")) {
								SocialService currentUser = FlipboardManager.getInstance2().getCurrentUser();
								account = currentUser.findAccountByService("flipboard");
							} else {
								account = null;
							}
							showItems(items, result.pageKey, account);
						}
					}

					void showItems(final List<ContentDrawerListItem> items, final String nextPageKey, final Account account) {
						FlipboardManager.getInstance2().runOnMain(new Runnable() {
							@Override
							public void run() {
								if (account != null) {
									drawer.adapter.addItem(account);
								}
								drawer.setPageKey(nextPageKey);
								for (ContentDrawerListItem item : items) {
									drawer.adapter.addItem(item);
								}
							}
						});
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are not a SectionListItem, such as the account row, are ignored.
		Object clicked = listView.getItemAtPosition(position);
		if (!(clicked instanceof SectionListItem)) {
			return;
		}
		SectionListItem item = (SectionListItem) clicked;
		// item.type is read without a null check; types other than feed and folder do nothing.
		if (item.type.equals("feed")) {
			SectionLinkHandler.from(item).open(view.getContext(), "toc");
		} else if (item.type.equals("folder")) {
			ConfigService service = FlipboardManager.getInstance2().getConfigServiceOrDefault(item.getService());
			// A folder without a page key opens from its own data; a folder with one opens as a
			// page with that key and its title.
			if (item.pageKey == null) {
				IntentFactory.openFolder(getActivity(), service, item);
			} else {
				IntentFactory.openPage(getActivity(), service, item.pageKey, item.getTitle());
			}
		}
	}
}
