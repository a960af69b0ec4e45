package vc.bjn.catalyst.data.entity;

/**
 * An entity owned by one enterprise.
 */
public interface BelongsToEnterprise {

    /**
     * The id of the one Enterprise that owns this entity.
     */
    String getEnterpriseId();

    void setEnterpriseId(String enterpriseId);

}
