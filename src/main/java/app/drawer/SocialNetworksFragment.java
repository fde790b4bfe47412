/*
 * Lists the services a user can connect, split into connected accounts and services still to add.
 * onActivityCreated fetches services.json with this fragment as the CachedRemoteFile listener.
 * onContent parses that file, keeps the services and builds the rows with buildItems. The same
 * build reruns on the main thread whenever a session-type scope event arrives, so sign-ins made
 * elsewhere refresh the list. Clicking a row signs in to a service that is not connected, or opens
 * the lists page of one that is.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallback;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VisibilityAwareFragment;
import flipboard.core.R;
import flipboard.gui.ExploreGroupAdapter;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountSession;
import flipboard.service.CachedRemoteFile;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.GenericUserSession;
import flipboard.service.SocialAccountDialogs;
import flipboard.service.UserScope;
import flipboard.service.SocialService;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.json.JsonHelper;

import app.rx.LifecycleBinder;

import messages.AppLogger;

import ads.IntentFactory;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class SocialNetworksFragment extends VisibilityAwareFragment implements CachedRemoteFile.Listener, AdapterView.OnItemClickListener {
    private static Logger LOG = Logger.get2("social_networks");

    /**
     * The last parsed services list; it stays null until the first onContent, and the scope-event
     * handler checks for that before rebuilding.
     */
    List<ConfigService> services;
    ExploreGroupAdapter adapter;
    private ListView listView;
    private CachedRemoteFile configLoader;
    /**
     * Set from the arguments in onCreate; a usage event for the accounts TOC is logged on becoming
     * visible only when this is true.
     */
    private boolean isTab;

    @Override
    public void onBecameVisible(boolean first) {
        super.onBecameVisible(first);
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.type, "accounts").submit();
        }
    }

    public static SocialNetworksFragment newInstance(boolean isTab) {
        SocialNetworksFragment fragment = new SocialNetworksFragment();
        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isTab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works in two passes. The first collects services to offer: those flagged showSignIn,
     * enabled, and not the app's own id. The second looks up each service's account: a connected,
     * enabled service other than the app's own becomes a copy carrying the account's icon and
     * description, with the connected header added once before the first such copy, and it leaves
     * the offer list. One special id with no account is also dropped. Example: A connected and B
     * offered gives connected header, A, add header, B.
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
        List<ConfigService> unlogged = new ArrayList<ConfigService>(services.size());
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard") && ConfigServiceRegistry.isServiceEnabled(service)) {
                unlogged.add(service);
            }
        }
        List<ContentDrawerListItem> items = new ArrayList<ContentDrawerListItem>(services.size());
        SocialService user = FlipboardManager.getInstance2().getCurrentUser();
        boolean hasLoggedInServices = false;
        for (ConfigService service : services) {
            Account account = user.findAccountByService(service.id);
            LOG.info("    service %s: logged in = %s", service.id, (account != null));
            if (account == null && service.id.equals("googlereader")) {
                unlogged.remove(service);
            } else {
                if (account != null && !service.id.equals("flipboard") && ConfigServiceRegistry.isServiceEnabled(service)) {
                    ContentDrawerListItemBase copy = service.copy();
                    // String.valueOf turns a null icon or description into the text "null" instead
                    // of null.
                    copy.icon = String.valueOf(account.getIcon());
                    copy.clipRound = true;
                    copy.description = String.valueOf(account.getDescription());

                    if (!hasLoggedInServices) {
                        // Load the services header for the first logged in account item that is added.
                        ContentDrawerListItem header = new ContentDrawerListItemHeader(String.valueOf(
                                FlipboardManager.getInstance2().getContext().getString(R.string.connected_accounts)),
                                null);
                        items.add(header);
                        hasLoggedInServices = true;
                    }
                    items.add(copy);
                    unlogged.remove(service);
                }
            }
        }
        // The add header appears only when at least one service is left to offer, so a user
        // connected everywhere sees no empty section.
        if (unlogged.size() > 0) {
            // Header for the services that can still be added.
            String addAccountStringResource = FlipboardManager.getInstance2().getContext().getString(R.string.add_account_section_title);
            ContentDrawerListItem header = new ContentDrawerListItemHeader(addAccountStringResource, null);
            items.add(header);
            items.addAll(unlogged);
        }
        return items;
    }

    /**
     * Without a network connection only a message is shown; with one, the login activity starts if
     * the fragment still has its activity.
     */
    public void signIn(final ConfigService service) {
        if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
            AppLogger.show(requireContext(), R.string.network_not_available);
            return;
        }
        FlipboardActivity activity = getActivityOrNull();
        if (activity != null) {
            SocialAccountDialogs.startLoginActivity(activity, service.id, "usageSocialLoginOriginSocialPane");
        }
    }

    @Override
    public void onError(String message) {
        // Failures are only logged, and the list keeps whatever it last showed.
        Logger.MAIN.error("Loading services failed");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity activity = getActivityOrNull();
        if (activity == null) {
            return;
        }
        // The adapter starts empty; rows arrive later from onContent or from scope events.
        adapter = new ExploreGroupAdapter(activity, null, null, false);
        listView.setAdapter(adapter);
        // Results arrive in onContent or onError, possibly from cache. The listener is removed in
        // onDestroyView.
        configLoader = FlipboardManager.getInstance2().fetchRemote("services.json", this);
        listView.setOnItemClickListener(this);

        // Only account and generic-user session scopes trigger a rebuild. The subscription ends
        // when the fragment is destroyed, and rebuilding runs on the main thread.
        SocialService.scopeEvents.events()
            .filter(new Predicate<UserScope>() {
                @Override
                public boolean test(UserScope scope) {
                    return scope instanceof AccountSession || scope instanceof GenericUserSession;
                }
            })

            .compose(LifecycleBinder.bindFragmentUntilDestroy(this))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Consumer<UserScope>() {
                @Override
                public void accept(UserScope userScope) {
                    // Events that arrive before services.json has loaded are ignored, as there is
                    // nothing to build from yet.
                    if (services == null) {
                        return;
                    }
                    adapter.setItems(buildItems(services));
                }
            })
            .subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied.
        listView = (ListView) inflater.inflate(R.layout.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches this fragment from the loader so that later results stop reaching it.
        configLoader.removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ConfigService service = (ConfigService) adapter.getItem(position);
        SocialService user = FlipboardManager.getInstance2().getCurrentUser();
        // Whether a service is connected is judged from the current user's accounts, not from the
        // section the row sits in.
        if (user.findAccountByService(service.id) == null) {
            // When the user has no account yet and the service is the special-cased id, a confirm
            // dialog comes first; confirming signs in, and declining does nothing.
            if (user.isAccountMissing() && "twitter".equals(service.id)) {
                String alertMessage = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(alertMessage);
                dialog.setPositiveButton(R.string.ok_button);
                dialog.setNegativeButton(R.string.not_now_button);
                dialog.setCallback(new DialogCallback() {
                    @Override
                    public void onConfirm(DialogFragment fragment) {
                        SocialNetworksFragment.this.signIn(service);
                    }
                });
                dialog.show(getParentFragmentManager(), "alert_dialog");
            } else {
                signIn(service);
            }
        } else {
           // A connected service opens its lists page, keyed by its service id, with no title.
           String pageKey = "getMyLists?service=" + service.id;
            IntentFactory.openPage(getActivity(), service, pageKey, null);
        }
    }

    @Override
    public void onContent(String name, byte[] data, boolean fromCache) throws IOException {
        // A null parse result throws IOException, leaving services and the list unchanged.
        ConfigServices configServices = JsonHelper.fromJsonBytes(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }
        // Cached and fresh content are handled alike, so the list can be set twice; only the
        // adapter update goes through runOnMain.
        services = configServices.services;
        final List<ContentDrawerListItem> items = buildItems(services);
        FlipboardManager.getInstance2().runOnMain(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }
}
