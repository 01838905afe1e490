/*
 * Location search screen. Each edit is trimmed and debounced into a local address search. An empty
 * local result, a tap on the recent label or the keyboard's search action sends the text to the
 * server through Volley. A server response is parsed and saved, and the local search runs again to
 * fill the list; with no response in 10 seconds, the screen falls back to local search. Shared
 * fields drop stale results and keep the two searches from overlapping. Tapping a result saves it
 * and returns it to the caller.
 */
package com.valmelin.live.weather.forecast.widget.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.Preference;
import com.valmelin.live.weather.forecast.widget.adapters.AddressSearchAdapter;
import com.valmelin.live.weather.forecast.widget.util.CityRepository;
import com.valmelin.live.weather.forecast.widget.util.WeatherUtils;
import com.valmelin.live.weather.forecast.widget.models.FamousCity;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.models.location.ResultSearch;
import com.valmelin.live.weather.forecast.widget.models.search.SearchAddress;
import com.valmelin.live.weather.forecast.widget.models.search.SearchAddressEntity;
import com.valmelin.live.weather.forecast.widget.network.RequestType;
import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;
import com.valmelin.live.weather.forecast.widget.network.VolleyRequester;
import com.valmelin.live.weather.forecast.widget.weather.BackHandler;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity
        implements BackHandler {

    private View container;
    private View progressBar;
    private ImageView closeButton;
    private EditText searchInput;
    private ListView resultList;
    private TextView recentLabel;
    /**
     * Backing list for the adapter: searchLocal and onSuccess clear and refill it, and onItemClick
     * reads from it by position.
     */
    private ArrayList<Address> addresses;
    private PublishSubject<String> searchSubject;
    private AddressSearchAdapter resultAdapter;
    private boolean keyboardShown;
    /**
     * lastQuery holds the trimmed input at the latest edit and lets stale results be dropped.
     * serverQuery holds the text sent to the server while a request is pending, and searchLocal
     * skips a query equal to it.
     */
    private String lastQuery = "", serverQuery = "";
    /**
     * True from searchOnServer until the matching response or the 10 s timeout. Whichever comes
     * first clears it, so only one of them updates the list.
     */
    private boolean awaitingServer;
    private Handler handler;

    public SearchLocationActivity() {
        addresses = new ArrayList<>();
        keyboardShown = false;
        awaitingServer = false;
    }

    private void onBack() {
        finish();
    }

    private void setupSearchDebounce() {
        searchSubject = PublishSubject.create();
        // Emits a query only after 400 ms with no newer text: typing "par" then "pari" within that
        // window searches only "pari". Results arrive on the main thread because searchLocal and
        // its callback update views.
        searchSubject.debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String query) {
                        // Input of only spaces trims to an empty string and is dropped here.
                        if (query != null && !query.isEmpty())
                            searchLocal(query);
                    }
                });
    }

    private void setupKeyboardListener() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large gap between root and container height means the soft keyboard is open
                int heightDifference = container.getRootView().getHeight() - container.getHeight();
                // Example: a root 2000 px tall and a container 1300 px tall give 700, above the
                // 200 threshold, so the keyboard counts as shown. The close button uses this flag.
                keyboardShown = heightDifference > 200;
            }
        });
    }

    private void setupViews() {
        container = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultList = findViewById(R.id.lv_search_location);
        recentLabel.setVisibility(View.GONE);
        setupSearchDebounce();
        setupKeyboardListener();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present the button clears it; with no text it hides the keyboard if
                // open, and otherwise goes back.
                final String query = searchInput.getText().toString();
                if (query.isEmpty()) {
                    if (keyboardShown) {
                        UtilsLib.hideKeyboard(getContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }
            }
        });
        recentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label appears only when local results exist, and tapping it asks the server
                // for results on the current text.
                recentLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // lastQuery is updated on every edit, before the debounce, so local results for an
                // older text are ignored when they arrive.
                lastQuery = searchInput.getText().toString().trim();
                // Clearing the box empties the list at once rather than waiting for a debounced
                // search.
                if (searchInput.getText().toString().isEmpty()) {
                    recentLabel.setVisibility(View.GONE);
                    addresses.clear();
                    showResults();
                } else {
                    searchSubject.onNext(searchInput.getText().toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action skips local search and goes straight to the server.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Back-key presses that BaseActivity.onKeyDown routes here call finish directly, without the
     * base class's finish-once flag.
     */
    @Override
    public synchronized void finishOnce() {
        onBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Famous cities are seeded on a background thread that touches no views, so setContentView
        // need not wait for it.
        new Thread() {
            @Override
            public void run() {
                try {
                    preloadFamousCities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        setContentView(R.layout.activity_search_location);
        setupViews();
    }

    public void preloadFamousCities(){
        List<FamousCity> listFamousCities = ApplicationModules.getInstants().getFamousCities(this);
        // Seeds from the Famous_Cities asset only when the store returns null or no cities, so
        // later launches reuse what is already stored.
        if (listFamousCities == null || listFamousCities.isEmpty()) {
            String listCity = WeatherUtils.readCityAsset(this, "Famous_Cities");
            CityRepository.insertFamousCities(this, listCity);
        }
    }

    public void showResults() {
        // A new adapter is built on each call over the shared addresses list.
        resultAdapter = new AddressSearchAdapter(this, addresses, this);
        resultList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    public void startSearchTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending task first restarts the 10 s window, so only the latest server
        // search can time out.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // When the server has not answered within 10 s, falls back to local search.
            // serverQuery is cleared before that search, so searchLocal does not skip the pending
            // query.
            if (awaitingServer) {
                awaitingServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                serverQuery = "";
                searchLocal(searchInput.getText().toString().trim());
            }
        }
    };

    private void searchOnServer(final String searchText) {
        if (WeatherUtils.isNetworkConnected(this)) {
            // Set before the request so that a debounced local search for the same text returns
            // early while the request is pending.
            serverQuery = searchText;
            progressBar.setVisibility(View.VISIBLE);
            awaitingServer = true;
            DebugLog.loge("searchOnServer");
            // searchText goes along with the request, and onSuccess compares its third argument
            // with lastQuery.
            new VolleyRequester().requestTypedWithTag(UrlBuilder.buildSearchUrl(searchText), "SEARCH_ADDRESS", true,
                    this, RequestType.LOCATION_REQUEST, searchText);
            startSearchTimeout();
        } else {
            // When offline only a toast is shown: no flag is set and the list is left as is.
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void searchLocal(final String query) {
        // A query already waiting on the server is not searched locally again.
        if(serverQuery.equals(query)){
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(SearchLocationActivity.this, query, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String q, List<Address> list) {
                // Results for text that has since changed are dropped.
                if (lastQuery.equals(q)) {
                    try {
                        addresses.clear();
                        // At most 50 matches are kept, so a list of 80 shows its first 50.
                        if (list.size() >= 50) {
                            addresses.addAll(new ArrayList<>(list.subList(0, 50)));
                        } else {
                            addresses.addAll(list);
                        }
                        showResults();

                        // No local match falls through to a server search for the same query; any
                        // match shows the label that offers one.
                        if (addresses.isEmpty()) {
                            recentLabel.setVisibility(View.GONE);
                            searchOnServer(query);
                        } else {
                            recentLabel.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            }
        });
    }

    private void saveSearchResults(String query, ResultSearch result) {
        // Nothing is saved for a null or empty query, or for a result without a results list.
        if (query == null) {
            return;
        }
        if (query.isEmpty()) {
            return;
        }
        if (result == null) {
            return;
        }
        if (result.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = WeatherUtils.toSearchKey(query);
        List<SearchAddressEntity> results = new ArrayList<>();
        for (int i = 0; i < result.getResults().size(); i++) {
            // An item missing geometry or location throws and is skipped, and the other items are
            // still saved.
            try {
                Address item = result.getResults().get(i);
                SearchAddressEntity address = new SearchAddressEntity();
                address.address_name = item.getFormatted_address();
                address.country_name = "";
                address.latitude = item.getGeometry().getLocation().getLat();
                address.longitude = item.getGeometry().getLocation().getLng();
                results.add(address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        searchAddress.results = results;

        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }

    private ResultSearch parseResultSearch(String response) {
        ResultSearch result = null;
        try {
            Gson g = new Gson();
            // Parses first into a JsonObject and then into ResultSearch; malformed text or a JSON
            // value that is not an object throws and yields null.
            result = g.fromJson(g.fromJson(response, JsonObject.class),
                    new TypeToken<ResultSearch>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String searchText) {
        super.onSuccess(requestType, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch results = parseResultSearch(response);
            // A response that fails to parse is ignored, so the progress bar and awaitingServer
            // stay set until the timeout clears them.
            if (results == null) {
                return;
            }
            // Results are saved even when the query is stale or the timeout has already fired.
            saveSearchResults(searchText, results);
            // Only the response for the current text, arriving before the timeout, updates the
            // list, and it does so by running the local search again on lastQuery.
            if (searchText.equals(lastQuery) && awaitingServer) {
                awaitingServer = false;
                ApplicationModules.getInstants().searchLocal(SearchLocationActivity.this, lastQuery, new ApplicationModules.SearchLocalListener() {
                    @Override
                    public void onSuccess(String q, List<Address> list) {
                        progressBar.setVisibility(View.GONE);
                        recentLabel.setVisibility(View.GONE);
                        // Clearing serverQuery lets later local searches for this text run again.
                        serverQuery = "";
                        if (searchInput.getText().toString().trim().equals(q)) {
                            try {
                                addresses.clear();
                                // Unlike searchLocal, this path adds every match with no 50-item
                                // cap.
                                addresses.addAll(list);
                                showResults();
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }
                            if (addresses.isEmpty()) {
                                UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean isClickLocation) {
        // Only taps on the row view itself are handled.
        if (v.getId() == R.id.ll_item_search) {
            List<Address> list = Preference.getAddressList(this.getContext());
            boolean isLocation = false;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Address object = list.get(i);
                    // Compared case-insensitively with each saved address, and the loop stops at
                    // the first match.
                    isLocation = object.getFormatted_address() != null
                            & addresses.get(position).getFormatted_address().equalsIgnoreCase(object.getFormatted_address());
                    if (isLocation) {
                        break;
                    }
                }
            }
            // A new address is added to the saved list and returned with RESULT_OK under
            // KEY_ADD_ADDRESS_SEARCH. An address already saved just closes the screen with no
            // result set, so the caller gets the default cancelled result.
            if (!isLocation) {
                Preference.addDataBase(this, addresses.get(position));
                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                i.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
            }
            finish();
        }
    }
}
