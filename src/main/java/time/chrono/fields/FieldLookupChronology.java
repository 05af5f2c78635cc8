package time.chrono.fields;

import chrono.a_2;
import chrono.c_2;
import chrono.d_2;
import chrono.h_2;
import chrono.i_2;
import k2.e_2;
import n2.n_2;
import n2.o_2;

import java.io.Serializable;

/**
 * Each h_2 accessor wraps an i_2 constant with o_2.k. Each c_2 accessor pairs a d_2 constant with
 * the h_2 from a virtual call on this. Overriding an h_2 accessor therefore changes every c_2
 * default built on it; for example, K(), L() and M() all take N().
 */
public abstract class FieldLookupChronology extends a_2 implements Serializable {
    @Override
    public c_2 A() {
        return n_2
                .w(d_2.v, this
                        .C());
    }

    @Override
    public c_2 B() {
        return n_2
                .w(d_2.w, this
                        .C());
    }

    @Override
    public h_2 C() {
        return o_2.k(
                i_2.m);
    }

    @Override
    public c_2 D() {
        return n_2
                .w(d_2.m, this
                        .E());
    }

    @Override
    public h_2 E() {
        return o_2.k(
                i_2.h);
    }

    @Override
    public c_2 F() {
        return n_2
                .w(d_2.l, this
                        .H());
    }

    @Override
    public c_2 G() {
        return n_2
                .w(d_2.k, this
                        .H());
    }

    @Override
    public h_2 H() {
        return o_2.k(
                i_2.e);
    }

    @Override
    public c_2 K() {
        return n_2
                .w(d_2.g, this
                        .N());
    }

    @Override
    public c_2 L() {
        return n_2
                .w(d_2.f, this
                        .N());
    }

    @Override
    public c_2 M() {
        return n_2
                .w(d_2.d, this
                        .N());
    }

    @Override
    public h_2 N() {
        return o_2.k(
                i_2.f);
    }

    @Override
    public h_2 a() {
        return o_2.k(
                i_2.d);
    }

    @Override
    public c_2 b() {
        return n_2
                .w(d_2.e, this
                        .a());
    }

    @Override
    public c_2 d() {
        return n_2
                .w(d_2.r, this
                        .r());
    }

    @Override
    public c_2 e() {
        return n_2
                .w(d_2.q, this
                        .r());
    }

    @Override
    public c_2 f() {
        return n_2
                .w(d_2.j, this
                        .i());
    }

    @Override
    public c_2 g() {
        return n_2
                .w(d_2.n, this
                        .i());
    }

    @Override
    public c_2 h() {
        return n_2
                .w(d_2.h, this
                        .i());
    }

    @Override
    public h_2 i() {
        return o_2.k(
                i_2.i);
    }

    @Override
    public c_2 j() {
        return n_2
                .w(d_2.c, this
                        .k());
    }

    @Override
    public h_2 k() {
        return o_2.k(
                i_2.c);
    }

    @Override
    public c_2 n() {
        return n_2
                .w(d_2.o, this
                        .o());
    }

    @Override
    public h_2 o() {
        return o_2.k(
                i_2.j);
    }

    @Override
    public c_2 p() {
        return n_2
                .w(d_2.s, this
                        .r());
    }

    @Override
    public c_2 q() {
        return n_2
                .w(d_2.p, this
                        .r());
    }

    @Override
    public h_2 r() {
        return o_2.k(
                i_2.k);
    }

    @Override
    public h_2 s() {
        return o_2.k(
                i_2.n);
    }

    @Override
    public c_2 t() {
        return n_2
                .w(d_2.x, this
                        .s());
    }

    @Override
    public c_2 u() {
        return n_2
                .w(d_2.y, this
                        .s());
    }

    @Override
    public c_2 v() {
        return n_2
                .w(d_2.t, this
                        .x());
    }

    @Override
    public c_2 w() {
        return n_2
                .w(d_2.u, this
                        .x());
    }

    @Override
    public h_2 x() {
        return o_2.k(
                i_2.l);
    }

    @Override
    public c_2 y() {
        return n_2
                .w(d_2.i, this
                        .z());
    }

    @Override
    public h_2 z() {
        return o_2.k(
                i_2.g);
    }

    /**
     * Returns one int per entry of source.b.c. A zero millis returns all zeros without consulting
     * any field.
     */
    @Override
    public final int[] l(final e_2 source, final long millis) {
        final int length = source.b.c.length;
        final int[] array = new int[length];
        if (millis != 0L) {
            long total = 0L;
            for (int i = 0; i < length; ++i) {
                final h_2 field = source.b(i).a(this);
                // Entries whose field's i() is false stay 0 and leave total unchanged.
                if (field.i()) {
                    // total carries from one index to the next, so each amount depends on the ones
                    // before it, and the index order of source matters.
                    final int amount = field.e(millis, total);
                    total = field.b(amount, total);
                    array[i] = amount;
                }
            }
        }
        return array;
    }
}
