/*
 * Answers the tuning list's queries from the selector's tuningStore, treating standard tunings as
 * the instrument list and looking up tunings by base name, and turns a selection into a stored
 * choice that closes the dialog.
 */
package com.obtaro.g_tuner;

import java.util.List;

class TuningListCallbacks
        implements TuningListView.TuningListListener {

    final ShowListener showListener;

    TuningListCallbacks(ShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public String getSelectedTuning() {
        return showListener.selectorView.tuningStore.getSelectedId();
    }

    /**
     * The store changes first, so the refresh that follows reads the new choice back from it.
     * dismissDialog also drops the dialog from the selector's list, and listeners are told last,
     * after the display is updated.
     */
    @Override
    public void selectTuning(String id) {
        showListener.selectorView
                .tuningStore.selectTuning(id);

        showListener.selectorView
                .dismissDialog(showListener.dialog);

        showListener.selectorView.refresh();

        showListener.selectorView
                .notifySelected();
    }

    @Override
    public List<TuningRegistry.Tuning> getInstruments() {
        return showListener.selectorView.tuningStore
                .getStandardTunings();
    }

    @Override
    public void moveInstrument(String id, int direction) {
    }

    @Override
    public void deleteInstrument(String id) {
    }

    @Override
    public List<TuningRegistry.Tuning> getTunings(String instrumentName) {
        return showListener.selectorView.tuningStore
                .getTuningsByBase(instrumentName);
    }

    @Override
    public void editInstrumentName(String id) {
    }

    @Override
    public void editTuning(String id) {
    }

    @Override
    public void removeInstrument(String id) {
    }

    @Override
    public void duplicateTuning(String id) {
    }

    @Override
    public void moveTuning(String id, int direction) {
    }

    @Override
    public void deleteTuning(String id) {
    }

    @Override
    public void removeTuning(String id) {
    }
}
