package vc.bjn.catalyst.data.entity;

/**
 * The customer that owns endpoints and meetings; calendar downloads are handed none today.
 */
public class Enterprise implements Identifiable {

    /**
     * Only the id is kept here.
     */
    private String id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

}
