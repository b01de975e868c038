/*
 * List entry tied to a ServerEndpoint that also carries seven fixed strings read through getters.
 * render shows the label, adding the host text in parentheses only while the endpoint reports
 * itself usable. setAction replaces the endpoint, which is the only state that can change after
 * construction.
 */
package com.bridelin.movilizer.client.e.entries;

import com.bridelin.movilizer.client.connection.ServerEndpoint;

public final class ActionEntry extends Entry {
    private final String first;
    private final String second;
    private final String third;
    private final String seventh;
    private final String fourth;
    private final String fifth;
    private final String sixth;

    private ServerEndpoint action;

    /**
     * Parameters map to fields by position, not by name: alias to first, port to second, host to
     * third, first4 to fourth, second to fifth, name2 to sixth and name3 to seventh; name and
     * caption are not stored.
     */
    public ActionEntry(int entryId, ServerEndpoint action, String label, String name, String alias, String caption, String host, String port, String first4, String second, String name2, String name3) {
        super(entryId, label);
        this.action = action;
        this.first = alias;
        this.second = port;
        this.third = host;
        this.fourth = first4;
        this.fifth = second;
        this.sixth = name2;
        this.seventh = name3;
    }

    public final ServerEndpoint getAction() {
        return action;
    }

    public final void setAction(String name, int port, String host, String key, boolean secured) {
        // The endpoint is built with the negation of secured as its fifth argument, so secured
        // true passes false.
        this.action = new ServerEndpoint(name, port, host, key, !secured);
    }

    public final String getName() {
        return getLabel();
    }

    public final String getFirst() {
        return first;
    }

    public final String getSecond() {
        return second;
    }

    @Override
    public final String render() {
        // With label "Sync" and host "srv" a usable endpoint renders "Sync (srv)", otherwise just
        // "Sync".
        return action.isUsable() ? getLabel() + " (" + third + ")" : getLabel();
    }

    public final String getFourth() {
        return fourth;
    }

    public final String getFifth() {
        return fifth;
    }

    public final String getSixth() {
        return sixth;
    }

    public final String getSeventh() {
        return seventh;
    }
}
