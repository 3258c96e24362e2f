package com.mm.tinylove.main.view;

import android.content.Context;

import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.ins.IMood;

class MoodFragment$3$1 extends BaseProtocCallback<IMood> {
    final MoodFragment$3 outer;

    MoodFragment$3$1(MoodFragment$3 outer, Context context) {
        super(context);
        this.outer = outer;
    }

    @Override
    public void onSucessResult(IMood mood) {
        // Success prunes unfollowed moods from the fragment's list, then shows the delete-images
        // toast.
        this.outer.this$0.unfollow(mood);
        this.outer.this$0.showResult(R.string.delete_images_message);
    }
}
