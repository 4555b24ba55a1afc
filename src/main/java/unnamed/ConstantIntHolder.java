package unnamed;

/** Holds a constant int value. */
public final class ConstantIntHolder implements ValueSource {

    public final int value;

    public ConstantIntHolder(final int value) {
        this.value = value;
    }

    /**
     * Gets the value held in this object
     *
     * @return the value held in this object
     */
    @Override
    public final int getValue() {
        return value;
    }

    @Override
    public void refresh() {
    }
}
