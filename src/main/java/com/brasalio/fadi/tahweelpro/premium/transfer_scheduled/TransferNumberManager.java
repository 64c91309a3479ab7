/*
 * Keeps the list of TransferNumber entries as one Gson JSON string in private SharedPreferences.
 * Each public method reads the whole list, changes it, and writes it all back. New entries go at
 * the end, so storage order is insertion order, and getNumbersSorted reverses it for display.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Keep
public class TransferNumberManager {
    private static final String PREF_NAME = "transfer_numbers_v2";
    private static final String KEY_NUMBERS = "numbers";
    private final SharedPreferences preferences;
    private final Gson gson;

    public TransferNumberManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    private List<TransferNumber> getAllNumbers() {
        // With nothing stored yet, the default "[]" gives an empty list.
        String json = preferences.getString(KEY_NUMBERS, "[]");
        Type type = new TypeToken<List<TransferNumber>>() {}.getType();
        List<TransferNumber> nums = gson.fromJson(json, type);
        // If Gson returns null, an empty list is used instead, so callers never get null.
        return nums == null ? new ArrayList<>() : nums;
    }

    private void saveNumbers(List<TransferNumber> numbers) {
        String json = gson.toJson(numbers);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next read already sees the new list.
        preferences.edit().putString(KEY_NUMBERS, json).apply();
    }

    public void addNumber(TransferNumber number) {
        List<TransferNumber> numbers = getAllNumbers();
        numbers.add(number);
        saveNumbers(numbers);
    }

    public void deleteAll() {
        saveNumbers(new ArrayList<>());
    }

    public void deleteNumber(String id) {
        List<TransferNumber> numbers = getAllNumbers();
        Iterator<TransferNumber> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            // Removes every entry with a matching id, and writes back the list unchanged when none
            // matches.
            if (iterator.next().getId().equals(id)) {
                iterator.remove();
            }
        }
        saveNumbers(numbers);
    }

    public int getCount() {
        return getAllNumbers().size();
    }

    // Newest entries first
    public List<TransferNumber> getNumbersSorted() {
        List<TransferNumber> numbers = getAllNumbers();
        // Example: adding A, B, then C stores [A, B, C], and this returns [C, B, A]. An edited
        // entry keeps its place, because updateNumber replaces it in position.
        Collections.reverse(numbers);
        return numbers;
    }

    public void updateNumber(TransferNumber updatedNumber) {
        List<TransferNumber> list = getAllNumbers();
        for (int i = 0; i < list.size(); i++) {
            // Stops at the first matching id and writes only then, so an unknown id changes
            // nothing in storage.
            if (list.get(i).getId().equals(updatedNumber.getId())) {
                list.set(i, updatedNumber);
                saveNumbers(list);
                return;
            }
        }
    }
}
