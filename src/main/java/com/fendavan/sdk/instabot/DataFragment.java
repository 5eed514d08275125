/*
 * Headless fragment that holds the chat's balloon list and current conversation node.
 * setRetainInstance keeps the same instance through activity re-creation, so InstabotActivity can
 * find it by tag and take back the stored state.
 */
package com.fendavan.sdk.instabot;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DataFragment extends Fragment {
    List<Balloon> items = new ArrayList<Balloon>();
    InstabotResponse.Data.ConversationTree currentTree;

    public InstabotResponse.Data.ConversationTree getCurrentTree() {
        return currentTree;
    }

    public void setCurrentTree(InstabotResponse.Data.ConversationTree currentTree) {
        this.currentTree = currentTree;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public List<Balloon> getItems() {
        return items;
    }

    public void setItems(List<Balloon> items) {
        this.items = items;
    }
}
