/* Stand-in for the Cosmic platform interface kd.bos.list.events.CreateListDataProviderListener (not the real platform). */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
