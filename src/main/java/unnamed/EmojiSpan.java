package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiMetadata;

public abstract class EmojiSpan extends ReplacementSpan {

    public final EmojiMetadata metadata;
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    /**
     * Both stay -1 until getSize runs for the first time.
     */
    public short spanWidth = -1;
    public short spanHeight = -1;
    public float scale = 1.0f;

    public EmojiSpan(final EmojiMetadata metadata) {
        Preconditions.checkNotNull(metadata, "metadata cannot be null");
        this.metadata = metadata;
    }

    @Override
    public int getSize(final Paint paint, @SuppressLint("UnknownNullness") final CharSequence text,
                       final int start, final int end,
                       final Paint.FontMetricsInt fontMetrics) {
        // Scale the emoji so its height matches the paint's ascent-to-descent height.
        paint.getFontMetricsInt(this.fontMetrics);
        final float scaledEmSize = Math.abs(this.fontMetrics.descent
                - this.fontMetrics.ascent);
        // The emoji is scaled to the paint's height. For example, ascent -40 and descent 10 give
        // 50; with getHeight() 100 the scale is 0.5, and getWidth() 120 gives a width of 60.
        this.scale = scaledEmSize / this.metadata.getHeight();
        // Casting to short drops the fraction, so 59.9 becomes 59.
        this.spanHeight = (short) (this.metadata.getHeight() * this.scale);
        this.spanWidth = (short) (this.metadata.getWidth() * this.scale);

        // Callers may pass null. When they don't, the line takes the paint's metrics instead of
        // the emoji's.
        if (fontMetrics != null) {
            fontMetrics.ascent = this.fontMetrics.ascent;
            fontMetrics.descent = this.fontMetrics.descent;
            fontMetrics.top = this.fontMetrics.top;
            fontMetrics.bottom = this.fontMetrics.bottom;
        }
        return this.spanWidth;
    }

    public final EmojiMetadata getMetadata() {
        return metadata;
    }

    public final int getSpanWidth() {
        return spanWidth;
    }
}
