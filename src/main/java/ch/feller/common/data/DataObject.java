package ch.feller.common.data;

/**
 * Base class for stored objects, holding the local database id.
 */
public class DataObject {

    private Long _id;

    /// Gets the local ID
    /** This is the ID of the database entry the Entity has locally, not the ID of the corresponding REST server entity
     * @return local id or 0 if this object has not been saved yet
     */
    public long getId() {
        // Returns 0 while no database id has been assigned.
        return _id == null ? 0 : _id;
    }

}
