package com.dratelor.retail.stitch.common;

import java.util.ArrayList;
import java.util.List;

public class SharedDataManager {
    private static SharedDataManager instance;
    private String sharedData;
    /**
     * Observers are notified in registration order.
     */
    private final List<DataObserver> observers = new ArrayList<>();

    // Singleton pattern to ensure the same instance is used throughout the app
    public static SharedDataManager getInstance() {
        if (instance == null) {
            instance = new SharedDataManager();
        }
        return instance;
    }

    private SharedDataManager() {
        // Private constructor to prevent instantiation
    }

    // Method to notify observers of a data change
    private void notifyObservers() {
        // This iterates the live list, so an observer must not register or unregister from inside
        // onDataChanged.
        for (DataObserver observer : observers) {
            observer.onDataChanged(sharedData);
        }
    }

    // Method to set the shared data and notify observers
    public void setSharedData(String data) {
        // Every call notifies, even when the value is unchanged or null.
        this.sharedData = data;
        notifyObservers();
    }

    // Method to get the current shared data
    public String getSharedData() {
        return sharedData;
    }

    // Method to register a data observer
    public void registerObserver(DataObserver observer) {
        // Duplicates are matched by equals() and skipped, so each observer hears each change once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    // Method to unregister a data observer
    public void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    // Interface for data observers
    public interface DataObserver {
        void onDataChanged(String newData);
    }
}
