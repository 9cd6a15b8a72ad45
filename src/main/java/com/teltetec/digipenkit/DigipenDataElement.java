package com.teltetec.digipenkit;

import lombok.Getter;

/**
 * One streaming slot: its descriptions, the range the raw 16-bit word is scaled to, and the value
 * decoded last.
 */
public class DigipenDataElement {

    /** A constant of PenDataEnum or PenDataEnum_SF20; its ordinal is the slot number. */
    private final Enum<?> slot;
    @Getter private final String shortDescription;
    @Getter private final String longDescription;
    /** Upper bound of the value, or null to keep the raw word. */
    private final Double range;
    private final boolean signed;
    @Getter private Double value;

    public DigipenDataElement(Enum<?> slot, String shortDescription, String longDescription, Double range, boolean signed, Double value) {
        this.slot = slot;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.range = range;
        this.signed = signed;
        this.value = value;
    }

    public DigipenData.PenDataEnum getSlotNr() {
        return DigipenData.PenDataEnum.values()[slot.ordinal()];
    }

    public DigipenData.PenDataEnum_SF20 getSlotNr_SF20() {
        return DigipenData.PenDataEnum_SF20.values()[slot.ordinal()];
    }

    /**
     * Turns the unsigned 16-bit word into element's value. A signed word above 32767 is negative;
     * a range scales the word to it (word * range / 32768 when signed, / 65535 when not).
     */
    void setValue(double raw, DigipenDataElement element) {
        double word = element.signed && raw > 32767 ? raw - 65536 : raw;
        if (element.range == null) {
            element.value = word;
        } else {
            element.value = word * element.range / (element.signed ? 32768 : 65535);
        }
    }
}
