package app.network2;

import java.util.ArrayList;

/**
 * Selects network adapters by their type.
 */
public interface AdapterSelector {
    /**
     * @param type the AdapterType to check for
     * @return true if the adapter type is accepted
     */
    boolean accepts(NetworkAdapter.AdapterType type);

    /**
     * @return true if this selector is available
     */
    boolean isAvailable();

    /**
     * @return the adapters of this selector
     */
    ArrayList<NetworkAdapter> getAdapters();
}
