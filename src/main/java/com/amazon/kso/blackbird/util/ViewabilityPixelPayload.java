package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityType;

import java.util.concurrent.TimeUnit;

/**
 * A small class structure which serves as the JSON decoration for the Viewability Pixel. As more fields are added for
 * the actual network call, extra fields can be added here. But until then, we can keep it barebones. The request must
 * look like so:
 *      {"v": {"p": 0, "t": 1, "def": "full"}}
 */
public class ViewabilityPixelPayload {
    V v;

    public ViewabilityPixelPayload(ViewabilityReportEvent e) {
        this.v = new V(e);
    }

    public V getV() {
        return v;
    }

    public void setV(V v) {
        this.v = v;
    }

    /**
     * An inner class for the Viewability Data. Again, add any fields to populate in this class.
     */
    static class V {
        int p;
        int t;
        String def;

        V(ViewabilityReportEvent e) {
            // GROUPM always reports 100. Other types scale the percentage by 100 and truncate
            // toward zero, so 0.755 gives 75.
            this.p = (int) ((e.getViewabilityType() != ViewabilityType.GROUPM) ? e.getPercentage() * 100 : 100);
            // Whole seconds, truncated: a duration of 2999 ms gives 1 and 999 ms gives 0.
            this.t = (int)TimeUnit.MILLISECONDS.toSeconds(e.getDuration());
            // def is the toString of the viewability type.
            this.def = e.getViewabilityType().toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof V)) return false;

            V v = (V) o;

            if (getP() != v.getP()) return false;
            if (getT() != v.getT()) return false;
            // def must be non-null here and in hashCode, or these calls throw.
            return getDef().equals(v.getDef());
        }

        public String getDef() {
            return def;
        }

        public int getP() {
            return p;
        }

        public int getT() {
            return t;
        }

        @Override
        public int hashCode() {
            int result = getP();
            result = 31 * result + getT();
            result = 31 * result + getDef().hashCode();
            return result;
        }

        public void setDef(String def) {
            this.def = def;
        }

        public void setP(float p) {
            // Stored as given with no scaling by 100; the fraction is dropped.
            this.p = (int) p;
        }

        public void setT(long t) {
            // Stored as given with no millisecond conversion; a long outside int range wraps on
            // the cast.
            this.t = (int) t;
        }

        @Override
        public String toString() {
            return "V{" +
                    "p=" + p +
                    ", t=" + t +
                    ", def='" + def + '\'' +
                    '}';
        }
    }
}
