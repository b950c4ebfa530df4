package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import java.util.ArrayList;

/**
 * The "Recording Files" tab of RingtoneMakerCreationsTabsActivity: the recorder's files in
 * Music/Audio Recorder, listed, checked and deleted as on the editing tab.
 */
public class RecordingFilesFragment extends EditingFilesFragment {
    @Override
    protected String bucket() {
        return "Audio Recorder";
    }

    @Override
    protected void reportSelection(RingtoneMakerCreationsTabsActivity host, ArrayList<Integer> selection) {
        host.setRecordingSelection(selection);
    }
}
