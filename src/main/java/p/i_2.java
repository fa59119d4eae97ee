/*
 * Declares a one-method request interface and a nested factory that builds one from three
 * arguments.
 */
package p;

public interface i_2 {
    Object a(f7.d_2 request);

    interface a_2 {
        i_2 a(r.m_2 options, w.l_2 loaderContext, o.e_2 callContext);
    }
}
