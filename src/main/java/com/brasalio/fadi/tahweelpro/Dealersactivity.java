/*
 * Shows dealers as cards above a horizontal row of city bubbles. Both rows are filled first from
 * the agents already held in AgentRepository, then again when a Retrofit call to getAgents returns
 * a non-empty list. loadData drives each refresh: it draws the repository's current lists, then
 * fetchAgents queues the request and reports back through a ResultListener, whose success path
 * stores the new agents in the repository before redrawing. The dealers and cities fields hold
 * whatever list was drawn last, so a city tap replaces dealers with that city's agents, and only a
 * refresh brings back the agentsWithoutRepeatedCities list.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.agents.AgentRepository;
import app.agents.CityChipAdapter;
import app.agents.ResultListener;
import network.ApiClient;
import app.model.DealerAdapter;
import app.model.ScreenOrientation;

import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.Content;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Dealers screen: shows dealers as cards, a horizontal RecyclerView row of
 * city name bubbles. Tapping a bubble filters the dealers by that city.
 * The agent list is kept in {@link AgentRepository} and refreshed from the API.
 */
public class Dealersactivity extends AppCompatActivity
    implements View.OnClickListener, CityChipAdapter.CityClickListener {

    RecyclerView dealersRecycler, citiesRecycler;
    DealerAdapter dealerAdapter;
    /**
     * Created at field initialisation with this as its context; only the dealers row uses it,
     * while the city row gets its own horizontal manager in onCreate.
     */
    final LinearLayoutManager dealersLayoutManager = new LinearLayoutManager(this);

    /**
     * Raw lists whose element types come from AgentRepository; each load or city tap replaces them
     * wholesale.
     */
    List dealers = new ArrayList();
    List cities = new ArrayList();

    TextView noInternetText;
    LinearLayout refreshLayout;
    ImageView whatsappIcon, backIcon;
    LinearLayout backLayout;
    CityChipAdapter cityAdapter;
    AgentRepository agentRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealersactivity);

        dealersRecycler = findViewById(R.id.rvitem);
        citiesRecycler = findViewById(R.id.rvCities);
        ScreenOrientation.setPortrait(this);


        backIcon = findViewById(R.id.backl);
        backLayout = findViewById(R.id.backs);
        refreshLayout = findViewById(R.id.btnRefresh);
        whatsappIcon = findViewById(R.id.whatsapp);
        noInternetText = findViewById(R.id.txtNoInternet);

        whatsappIcon.setOnClickListener(this);
        noInternetText.setOnClickListener(this);

        refreshLayout.setOnClickListener(this);

        dealersRecycler.setLayoutManager(dealersLayoutManager);

        // Horizontal city bubbles row.
        LinearLayoutManager cityLayoutManager =
            new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        citiesRecycler.setLayoutManager(cityLayoutManager);

        // The repository must exist before loadData, which reads from it at once and again when
        // the network reply arrives.
        agentRepository = new AgentRepository(this);

        loadData();
    }

    @Override
    public void onClick(View v) {
        // The no-internet label and the refresh button both rerun loadData, so tapping the label
        // after a failure retries the request.
        if (v == noInternetText || v == refreshLayout) {
            loadData();
        } else if (v == whatsappIcon) {
            // The dealer cards' WhatsApp message, with no number, so WhatsApp asks for the chat.
            String message = "اريد شراء تطبيق تحويل الرصيد Pro الاصدار78".replace(" ", "%20");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?text=" + message)));
        }
    }

    private void loadData() {
        // The held agents are drawn before the request is sent, so the screen is not empty while
        // the call is in flight or after it fails.
        dealers = agentRepository.agentsWithoutRepeatedCities();
        showDealers();
        showCities();

        fetchAgents(new ResultListener() {
            @Override
            public void onListLoaded(List agents) {
                // A null or empty reply leaves the repository and the drawn lists as they were
                // instead of clearing them.
                if (agents != null && !agents.isEmpty()) {
                    agentRepository.replaceAgents(agents);
                    dealers = agentRepository.agentsWithoutRepeatedCities();
                    showDealers();
                    showCities();
                }
            }

            @Override
            public void onMessage(String message) {
                // Reached from onFailure; it reveals the label that fetchAgents hid, giving the
                // user something to tap to retry.
                AppPrefs.showToast(Dealersactivity.this,
                    "يرجى التاكد من الاتصال بالانترنت", Toast.LENGTH_LONG);
                noInternetText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void fetchAgents(final ResultListener resultListener) {
        try {
            Retrofit retrofit = ApiClient.getClient();
            APIinterface api = retrofit.create(APIinterface.class);
            Call call = api.getAgents();
            // Hidden before the call is queued, and only onMessage shows it again, so a reply with
            // a null body gives a toast and leaves the label hidden.
            noInternetText.setVisibility(View.GONE);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    AppPrefs.showToast(Dealersactivity.this,
                        "يرجى التاكد من الاتصال بالانترنت", Toast.LENGTH_LONG);
                    resultListener.onMessage(t.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is cast to Content, and resultListener hears of it only when it
                    // holds at least one agent.
                    Content resp = (Content) response.body();
                    if (resp != null) {
                        if (!resp.getAgents().isEmpty()) {
                            resultListener.onListLoaded(resp.getAgents());
                        }
                    } else {
                        AppPrefs.showToast(Dealersactivity.this,
                            "يرجى التاكد من الاتصال بالانترنت", Toast.LENGTH_LONG);
                    }
                }
            });
        } catch (Exception e) {
            AppPrefs.showToast(Dealersactivity.this,
                "يرجى التاكد من الاتصال بالانترنت", Toast.LENGTH_LONG);
        }
    }

    /** Shows the current dealer list as cards. */
    private void showDealers() {
        // A new DealerAdapter is built on every call, over whichever dealers list was assigned
        // last.
        dealerAdapter = new DealerAdapter(dealers, this);
        dealersRecycler.setAdapter(dealerAdapter);
        dealerAdapter.notifyDataSetChanged();
        backLayout.setVisibility(View.VISIBLE);
    }

    /** Builds/updates the horizontal city bubble row. */
    private void showCities() {
        cities = agentRepository.cityNames();
        // Unlike the dealers row, the city adapter is made once and later given new names through
        // setCities.
        if (cityAdapter == null) {
            cityAdapter = new CityChipAdapter(cities, this, this);
            citiesRecycler.setAdapter(cityAdapter);
        } else {
            cityAdapter.setCities(cities);
        }
    }

    /** Clicking a city bubble shows only that city's dealers. */
    @Override
    public void onCityClick(String city, int position) {
        // The filter reads from the repository, not from the drawn list, so picking one city after
        // another works.
        dealers = agentRepository.agentsByCity(city);
        showDealers();
    }
}
