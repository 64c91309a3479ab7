package app.agents;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import codec.LookupDecoder;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;
import com.brasalio.fadi.tahweelpro.dodo.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.dialogs.KeyboardUtils;

/**
 * AgentRepository reads and writes agents in the local TahweelDatabase agents table.
 */
public class AgentRepository {

    TahweelDatabase db;

    /**
     * Decoded once, when the class is first loaded.
     */
    public static String defaultCity = LookupDecoder.decode(KeyboardUtils.loadLookupTable());

    /** Display order for cities; cities not listed here sort last. */
    private static final List<String> cityOrder = Arrays.asList(
            "المبيعات",
            "درعا",
            "دمشق",
            "ريف دمشق",
            "حلب",
            "حمص",
            "دير الزور"
    );

    public AgentRepository(Context context) {
        db = TahweelDatabase.getInstance(context);
    }

    // ─── Write ────────────────────────────────────────────────────────────────

    public void replaceAgents(List<Agent> agents) {
        // Every stored agent is deleted first, so an empty list leaves the table empty.
        clearAll();
        for (Agent agent : agents) {
            db.insertAgent(agent);
        }
    }

    private void clearAll() {
        db.deleteAgents();
    }

    // ─── Private ordering helpers ─────────────────────────────────────────────

    /** Returns 0-based rank for a city name — lower = appears first. Unknown cities go last. */
    private int cityRank(String city) {
        int index = cityOrder.indexOf(city);
        // Unlisted cities, and a null city, rank cityOrder.size() + 1, which is 8 with seven
        // listed cities, so they come after every listed one.
        return index < 0 ? cityOrder.size() + 1 : index;
    }

    /**
     * Returns the sales department entry that is shown ahead of the
     * agents read from the database.
     */
    private Agent headerAgent() {
        Agent header = new Agent();
        header.mobile = "0900000000";
        header.city = "المبيعات";
        header.company_name = "قسم المبيعات الرئيسي";
        header.setAddress("");
        return header;
    }

    /** Sorts a list of city name strings by their rank in cityOrder. */
    private void sortByCity(List<String> cities) {
        // Collections.sort is stable, so cities with equal rank keep their query order; all
        // unlisted cities share one rank.
        Collections.sort(cities, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(cityRank(a), cityRank(b));
            }
        });
    }

    // ─── Read methods ─────────────────────────────────────────────────────────

    /**
     * Returns agents for a specific city. "الكل" returns every agent and
     * "المبيعات" returns only the sales department entry. The city name is
     * kept on the first row only.
     */
    public List agentsByCity(String city) {

        // city must not be null, because equals is called on it.
        if (city.equals("الكل")) {
            return agentsWithoutRepeatedCities();
        }

        List<Agent> list = new ArrayList<>();

        // The sales entry is not read from the table, so no query is run for it.
        if (city.equals("المبيعات")) {
            list.add(headerAgent());
            return list;
        }

        SQLiteDatabase data = db.getReadableDatabase();
        Cursor cursor = data.rawQuery("SELECT * FROM agents WHERE city = ?", new String[]{city});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    boolean firstOccurrence = true;
                    while (!cursor.isAfterLast()) {
                        Agent agent = new Agent();
                        agent.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                        // Only the first row carries the city name; later rows get an empty string
                        // so the city shows once as a group header.
                        agent.city = firstOccurrence ? cursor.getString(cursor.getColumnIndex("city")) : "";
                        agent.company_name = cursor.getString(cursor.getColumnIndex("company_name"));
                        agent.name = cursor.getString(cursor.getColumnIndex("name"));
                        agent.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                        list.add(agent);
                        cursor.moveToNext();
                        firstOccurrence = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the full agent list with city names shown only on the first
     * row of each city group (subsequent rows in the same city show blank city header).
     * Used when "الكل" is selected.
     */
    public List agentsWithoutRepeatedCities() {
        List<Agent> list = allAgents();
        // Only consecutive rows with the same city are blanked. Listed cities arrive grouped, but
        // unlisted cities share one rank and keep their query order, so one of them can appear
        // again further down.
        String lastCity = "";
        for (Agent agent : list) {
            // A null city is blanked like a repeated one, so equals is never called on null.
            if (agent.city == null || agent.city.equals(lastCity)) {
                agent.city = "";
            } else {
                lastCity = agent.city;
            }
        }
        return list;
    }

    /**
     * Returns all agents from the database, with the sales department entry
     * prepended at the start. The full list is sorted by city rank; agents
     * with the same rank keep their query order.
     */
    public List allAgents() {
        List<Agent> list = new ArrayList<>();
        // The header has rank 0, and the stable sort keeps it ahead of table rows with the same
        // city.
        list.add(headerAgent());

        SQLiteDatabase data = db.getReadableDatabase();
        Cursor cursor = data.rawQuery("SELECT * FROM agents", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Agent agent = new Agent();
                        agent.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                        agent.city = cursor.getString(cursor.getColumnIndex("city"));
                        agent.company_name = cursor.getString(cursor.getColumnIndex("company_name"));
                        agent.name = cursor.getString(cursor.getColumnIndex("name"));
                        agent.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                        list.add(agent);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        // Sort by city rank
        Collections.sort(list, new Comparator<Agent>() {
            @Override
            public int compare(Agent a, Agent b) {
                return Integer.compare(cityRank(a.city), cityRank(b.city));
            }
        });

        return list;
    }

    /**
     * Returns distinct non-empty city names from the agents table, sorted by
     * city rank, with "الكل" prepended.
     */
    public List cityNames() {
        List cities = new ArrayList<>();

        SQLiteDatabase data = db.getReadableDatabase();
        // DISTINCT still lets through a null and an empty city; both are skipped below.
        Cursor cursor = data.rawQuery("SELECT DISTINCT city FROM agents", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String city = cursor.getString(cursor.getColumnIndex("city"));
                        if (city != null && !city.isEmpty()) {
                            cities.add(city);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        // Sort cities by rank
        sortByCity(cities);

        // "الكل" always first
        cities.add(0, "الكل");
        return cities;
    }
}
