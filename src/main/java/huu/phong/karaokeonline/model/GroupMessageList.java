/*
 * Groups chat messages into consecutive runs by author and tells a GroupMessageAdapter about row
 * changes while a typing placeholder (type MESSAGE_TYPE_TYPING) moves or disappears. Messages
 * append to the last group or prepend to the first, and a new group starts whenever the author
 * changes. The typing placeholder lives at the head of group 0 or 1. moveReplying pushes it to the
 * front, offReplying removes it, and setReplying and isReplying track the state in mReplying.
 */
package huu.phong.karaokeonline.model;

import huu.phong.karaokeonline.adapter.GroupMessageAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageList extends ArrayList<GroupMessage> {
    /**
     * Set by the caller through setReplying; offReplying clears it only when a typing group is
     * actually found.
     */
    private boolean mReplying;

    /**
     * Appends in order and starts a new group at each change of author: with the list ending in an
     * A group, messages from A, A and B add two messages to that group and create one new B group.
     */
    public void addMessage(List<Message> messages) {
        if (messages != null && !messages.isEmpty()) {
            GroupMessage groupMessage = getLastGroup();
            for (Message message : messages) {
                if (groupMessage.isSameAuthor(message.fromAccount)) {
                    groupMessage.add(message);
                } else {
                    groupMessage = new GroupMessage();
                    this.add(groupMessage);
                    groupMessage.add(message);
                }
            }
        }
    }

    /**
     * Creates and appends an empty group when the list is empty; the empty group accepts the next
     * message because isSameAuthor is true on empty.
     */
    private GroupMessage getLastGroup() {
        GroupMessage groupMessage;
        if (this.isEmpty()) {
            groupMessage = new GroupMessage();
            this.add(groupMessage);
        } else {
            groupMessage = this.get(this.size() - 1);
        }
        return groupMessage;
    }

    /**
     * Only index 0 is handled; any other index does nothing and returns false. It returns true
     * when a new group row was created, and false when the message joined the existing first
     * group.
     */
    public boolean add(int index, Message element) {
        boolean result = false;
        if (index == 0) {
            GroupMessage groupMessage;
            if (this.isEmpty()) {
                result = true;
                groupMessage = new GroupMessage();
                this.add(index, groupMessage);
            } else {
                groupMessage = this.get(index);
            }

            if (groupMessage.isSameAuthor(element.fromAccount)) {
                // With index 0 this puts the message at the group's front, making it the group's
                // new mMessage.
                groupMessage.add(index, element);
            } else {
                result = true;
                groupMessage = new GroupMessage();
                this.add(index, groupMessage);
                groupMessage.add(element);
            }
        }
        return result;
    }

    /**
     * Returns true when the message sits alone in its group, meaning a new row: either a fresh
     * group or the empty group getLastGroup just created.
     */
    public boolean add(Message message) {
        GroupMessage groupMessage = getLastGroup();
        if (groupMessage.isSameAuthor(message.fromAccount)) {
            groupMessage.add(message);
        } else {
            groupMessage = new GroupMessage();
            this.add(groupMessage);
            groupMessage.add(message);
        }
        return groupMessage.size() == 1;
    }

    public boolean isReplying() {
        return mReplying;
    }

    // Only the first two groups are checked for the replying message (type 10)
    private int indexOfReplying() {
        int index = 0;
        for(GroupMessage groupMessage : this) {
            if (groupMessage.mMessage.type == Properties.MESSAGE_TYPE_TYPING) {
                return index;
            }
            // The post-increment lets groups 0 and 1 be checked: index 0 fails the test and
            // becomes 1, then group 1 is checked and the loop breaks.
            if (index++ >= 1) {
                break;
            }
        }
        return -1;
    }

    /**
     * Acts only when the typing message heads group 1, and in every case ends with that message in
     * group 0. Adapter calls follow each structural change so row positions stay in step.
     */
    public void moveReplying(GroupMessageAdapter adapter) {
        GroupMessage groupMessage;
        Message message;
        if (this.size() >= 2) {
            GroupMessage replying = this.get(1);
            if (replying.mMessage.type == Properties.MESSAGE_TYPE_TYPING) {
                message = replying.mMessage;
                // Group 1 still holds other messages after the typing one, so the typing message
                // is split off into a new group 0; the change at 1 is reported before the insert
                // shifts positions.
                if (replying.size() >= 2) {
                    replying.removeFirst();
                    adapter.notifyItemChanged(1);

                    groupMessage = new GroupMessage();
                    this.add(0, groupMessage);
                    groupMessage.add(message);
                    adapter.notifyItemInserted(0);
                } else {
                    if (this.size() >= 3) {
                        // Three or more groups
                        // Remove first group (index 0)
                        groupMessage = this.remove(0);
                        adapter.notifyItemRemoved(0);

                        // Add its messages, in order, to the front of the group now at position 1
                        replying = this.get(1);
                        // Walking backwards while inserting at index 0 keeps the order: moving
                        // [m1, m2] onto [n1] gives [m2, n1], then [m1, m2, n1].
                        for (int i = groupMessage.size() - 1; i >= 0; i--) {
                            replying.add(0, groupMessage.get(i));
                        }
                        adapter.notifyItemChanged(1);
                    } else {
                        // Move group at position 1 (replying) to position 0
                        groupMessage = this.remove(1);
                        this.add(0, groupMessage);
                        adapter.notifyItemMoved(1, 0);
                    }
                }
            }
        }
    }

    /**
     * The typing message is its group's first element. A group that has more messages loses just
     * that one, and a group holding only the typing message is removed as a row.
     */
    public void offReplying(GroupMessageAdapter adapter) {
        if (!this.isEmpty()) {
            int index = indexOfReplying();
            if (index != -1) {
                GroupMessage groupMessage = this.get(index);
                if (groupMessage.size() >= 2) {
                    groupMessage.removeFirst();
                    // The adapter hears about the same position that was changed or removed, so
                    // the row indexes stay aligned.
                    adapter.notifyItemChanged(index);
                } else {
                    this.remove(index);
                    adapter.notifyItemRemoved(index);
                }
                mReplying = false;
            }
        }
    }

    public void setReplying(boolean replying) {
        mReplying = replying;
    }
}
