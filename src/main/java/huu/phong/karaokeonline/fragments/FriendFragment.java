package huu.phong.karaokeonline.fragments;

public class FriendFragment extends WorldFragment {
    public FriendFragment(){
        mFriend = true;
    }
}
