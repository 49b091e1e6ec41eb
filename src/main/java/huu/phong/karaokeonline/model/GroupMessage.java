/*
 * Run of messages shown under one author. mMessage always mirrors element 0 through add, add(0,…),
 * addAll and removeFirst, and the author check and getAuthor read it. An empty group accepts any
 * author.
 */
package huu.phong.karaokeonline.model;

import java.util.ArrayList;
import java.util.Collection;

public class GroupMessage extends ArrayList<Message> {
    public Message mMessage;

    public boolean isSameAuthor(String account) {
        // Empty groups answer true, so the first message of a new group always fits.
        return this.isEmpty() || mMessage.fromAccount.equals(account);
    }

    @Override
    public boolean add(Message message) {
        if (this.isEmpty()) {
            mMessage = message;
        }
        return super.add(message);
    }

    @Override
    public void add(int index, Message element) {
        super.add(index, element);
        // Only an insert at the front replaces mMessage; inserts elsewhere leave the head
        // unchanged.
        if (index == 0) {
            mMessage = element;
        }
    }

    public String getAuthor() {
        return mMessage.fromAccount;
    }

    @Override
    public boolean addAll(Collection<? extends Message> c) {
        boolean result = super.addAll(c);
        if (this.size() > 0) {
            mMessage = this.get(0);
        }
        return result;
    }

    public void removeFirst() {
        this.remove(0);
        // get(0) throws if the group is now empty, so callers remove the first message only when
        // size is at least 2, as GroupMessageList does.
        mMessage = this.get(0);
    }
}
