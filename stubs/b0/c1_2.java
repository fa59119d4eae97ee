// Stand-in for a renamed copy of fastjson's SerializerFeature; a_2.r hands each one on to fastjson.
package b0;

public enum c1_2 {
    WriteClassName
}
