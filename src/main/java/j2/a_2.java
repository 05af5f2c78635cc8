package j2;

public abstract class a_2 {
    public abstract c_2 A();

    public abstract c_2 B();

    public abstract h_2 C();

    public abstract c_2 D();

    public abstract h_2 E();

    public abstract c_2 F();

    public abstract c_2 G();

    public abstract h_2 H();

    public abstract a_2 I();

    public abstract a_2 J(g_2 g);

    public abstract c_2 K();

    public abstract c_2 L();

    public abstract c_2 M();

    public abstract h_2 N();

    public abstract h_2 a();

    public abstract c_2 b();

    public abstract c_2 d();

    public abstract c_2 e();

    public abstract c_2 f();

    public abstract c_2 g();

    public abstract c_2 h();

    public abstract h_2 i();

    public abstract c_2 j();

    public abstract h_2 k();

    public abstract int[] l(k2.e_2 value, long instant);

    public abstract g_2 m();

    public abstract c_2 n();

    public abstract h_2 o();

    public abstract c_2 p();

    public abstract c_2 q();

    public abstract h_2 r();

    public abstract h_2 s();

    public abstract c_2 t();

    public abstract c_2 u();

    public abstract c_2 v();

    public abstract c_2 w();

    public abstract h_2 x();

    public abstract c_2 y();

    public abstract h_2 z();
}
