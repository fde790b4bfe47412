/*
 * Exposes FlapObjectResult's result property as a Kotlin mutable property reference. It reads and
 * writes the property by casting the receiver, and reports the owner, name and JVM getter
 * signature to reflection.
 */
package flipboard.service

import flipboard.model.FlapObjectResult
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class FlapClientUploadImage2 internal constructor() : MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as FlapObjectResult).result
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as FlapObjectResult).result = value as String?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FlapObjectResult::class.java)
    }

    override fun getName(): String {
        return "result"
    }

    override fun getSignature(): String {
        return "getResult()Ljava/lang/String;"
    }

    companion object {
        /**
         * One shared instance; a receiver that is not a FlapObjectResult makes get and set throw
         * ClassCastException.
         */
        @JvmField val resultReference: FlapClientUploadImage2 = FlapClientUploadImage2()
    }
}
