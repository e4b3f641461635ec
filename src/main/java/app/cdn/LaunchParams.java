/*
 * Holds a fixed set of launch settings as an immutable value type with field-wise equality, a
 * matching hash and a readable text form. All fields but otp must be non-null; otp may be null,
 * and the equality and hash code handle that case.
 */
package app.cdn;

public final class LaunchParams {
    public final String ch;
    public final String appsflyerKey;
    public final String adjustAppToken;
    public final String fbPixelId;
    public final String tiktokPixelId;
    public final String kwaiPixelId;
    /**
     * The only nullable field; the constructor does not check it.
     */
    public final String otp;

    public LaunchParams(String ch, String appsflyerKey, String adjustAppToken, String fbPixelId, String tiktokPixelId, String kwaiPixelId, String otp) {
        // A null for any of the six required arguments throws here before any field is set.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ch, "ch");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(appsflyerKey, "appsflyerKey");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(adjustAppToken, "adjustAppToken");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fbPixelId, "fbPixelId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tiktokPixelId, "tiktokPixelId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(kwaiPixelId, "kwaiPixelId");
        this.ch = ch;
        this.appsflyerKey = appsflyerKey;
        this.adjustAppToken = adjustAppToken;
        this.fbPixelId = fbPixelId;
        this.tiktokPixelId = tiktokPixelId;
        this.kwaiPixelId = kwaiPixelId;
        this.otp = otp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LaunchParams)) {
            return false;
        }
        LaunchParams launchParams = (LaunchParams) obj;
        // Two instances are equal only when all seven fields are equal; two null otp values count
        // as equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.ch, launchParams.ch) && kotlin.jvm.internal.Intrinsics.areEqual(this.appsflyerKey, launchParams.appsflyerKey) && kotlin.jvm.internal.Intrinsics.areEqual(this.adjustAppToken, launchParams.adjustAppToken) && kotlin.jvm.internal.Intrinsics.areEqual(this.fbPixelId, launchParams.fbPixelId) && kotlin.jvm.internal.Intrinsics.areEqual(this.tiktokPixelId, launchParams.tiktokPixelId) && kotlin.jvm.internal.Intrinsics.areEqual(this.kwaiPixelId, launchParams.kwaiPixelId) && kotlin.jvm.internal.Intrinsics.areEqual(this.otp, launchParams.otp);
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added and the sum multiplied by 31, overflow wrapping as int. With
        // every hash equal to 1 and otp null, the steps give 31, 992, 30783, 954304, 29583455 and
        // 917087136.
        int result = this.ch.hashCode() * 31;
        result = (result + this.appsflyerKey.hashCode()) * 31;
        result = (result + this.adjustAppToken.hashCode()) * 31;
        result = (result + this.fbPixelId.hashCode()) * 31;
        result = (result + this.tiktokPixelId.hashCode()) * 31;
        result = (result + this.kwaiPixelId.hashCode()) * 31;
        String str = this.otp;
        // A null otp adds 0, which keeps the result consistent with equals.
        return result + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        // The text lists every field value, otp and the keys included.
        StringBuilder builder = new StringBuilder("LaunchParams(ch=");
        builder.append(this.ch);
        builder.append(", appsflyerKey=");
        builder.append(this.appsflyerKey);
        builder.append(", adjustAppToken=");
        builder.append(this.adjustAppToken);
        builder.append(", fbPixelId=");
        builder.append(this.fbPixelId);
        builder.append(", tiktokPixelId=");
        builder.append(this.tiktokPixelId);
        builder.append(", kwaiPixelId=");
        builder.append(this.kwaiPixelId);
        builder.append(", otp=");
        builder.append(this.otp);
        builder.append(')');
        return builder.toString();
    }
}
