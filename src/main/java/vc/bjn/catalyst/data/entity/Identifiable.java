package vc.bjn.catalyst.data.entity;

/**
 * An entity with a string primary key.
 */
public interface Identifiable {

    /**
     * The key that tells apart entities of one type.
     */
    String getId();

    void setId(String id);

}
