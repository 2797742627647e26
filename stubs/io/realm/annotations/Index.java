// Stand-in for Realm's API (io.realm.annotations.Index): Realm's native library is built for
// Android's libc and cannot load on the JVM, so the app's database is a small object store in this
// package. The store scans rows, so an index changes nothing.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
