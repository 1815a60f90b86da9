// Stand-in for the platform's companion id property x_id of a basedata property x.
package kd.bos.entity.property;

public class BasedataIdProp extends LongProp {
    private final BasedataProp refProp;

    public BasedataIdProp(BasedataProp refProp) {
        super(refProp.getName() + "_id", "");
        this.refProp = refProp;
    }

    public BasedataProp getRefProp() {
        return refProp;
    }

    @Override
    public String getSqlType() {
        return null;
    }
}
