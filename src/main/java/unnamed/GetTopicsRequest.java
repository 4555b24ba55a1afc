/*
 * Immutable value holding an ads SDK name and a flag for whether the topics call should record an
 * observation, with equality, hashing and text all built from those two fields. The Builder starts
 * from an empty name with recording turned on, and build refuses an empty name. The no-argument
 * constructor instead yields an empty name with recording turned off.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GetTopicsRequest {
    public final String adsSdkName;
    public final boolean shouldRecordObservation;

    public GetTopicsRequest(String adsSdkName, boolean shouldRecordObservation) {
        Intrinsics.checkNotNullParameter(adsSdkName, "adsSdkName");
        this.adsSdkName = adsSdkName;
        this.shouldRecordObservation = shouldRecordObservation;
    }

    // Applies the default value for each argument flagged in the mask
    public GetTopicsRequest(String adsSdkName, boolean shouldRecordObservation, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 1 of the mask replaces the name with an empty string and bit 2 replaces the flag
        // with false, so mask 3 ignores both passed values.
        this((defaultsMask & 1) != 0 ? "" : adsSdkName, (defaultsMask & 2) != 0 ? false : shouldRecordObservation);
    }

    public GetTopicsRequest() {
        this(null, false, 3, null);
    }

    public final String getAdsSdkName() {
        return this.adsSdkName;
    }

    public final boolean getShouldRecordObservation() {
        return this.shouldRecordObservation;
    }

    public static final class Builder {
        public String adsSdkName = "";
        public boolean shouldRecordObservation = true;

        public final Builder setAdsSdkName(String adsSdkName) {
            Intrinsics.checkNotNullParameter(adsSdkName, "adsSdkName");
            this.adsSdkName = adsSdkName;
            return this;
        }

        public final Builder setShouldRecordObservation(boolean shouldRecordObservation) {
            this.shouldRecordObservation = shouldRecordObservation;
            return this;
        }

        public final GetTopicsRequest build() {
            // Only emptiness is checked, so a name made only of spaces still passes.
            if (this.adsSdkName.length() > 0) {
                return new GetTopicsRequest(this.adsSdkName, this.shouldRecordObservation);
            }
            throw new IllegalStateException("adsSdkName must be set");
        }
    }

    public String toString() {
        return "GetTopicsRequest: adsSdkName=" + this.adsSdkName + ", shouldRecordObservation=" + this.shouldRecordObservation;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof GetTopicsRequest) {
            GetTopicsRequest getTopicsRequest = (GetTopicsRequest) obj;
            return Intrinsics.areEqual(this.adsSdkName, getTopicsRequest.adsSdkName) && this.shouldRecordObservation == getTopicsRequest.shouldRecordObservation;
        }
        return false;
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, as 31 times the name hash plus the flag
        // hash, so equal requests always hash alike.
        return (this.adsSdkName.hashCode() * 31) + Boolean.hashCode(this.shouldRecordObservation);
    }
}
