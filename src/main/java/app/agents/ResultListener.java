/*
 * Callback that receives either a loaded list or a text message.
 */
package app.agents;

import java.util.List;

public interface ResultListener {
    void onListLoaded(List data);
    void onMessage(String msg);
}
