package app.reflect

import cr.b_2

import dq.a1_2

import mq.a0_2
import mq.b0_2

import vq.t_2

/**
 * Class ids of a fixed set of annotations, and a check whether a binary class
 * carries the annotation with the class id of [a0_2].
 */
object ReflectionExclusions {
  /**
   * Built once, and LinkedHashSet keeps the listed order when iterating.
   */
  val excludedClassIds: Set<b_2> =
      listOf(b0_2.a, b0_2.l, b0_2.m, b0_2.d, b0_2.f, b0_2.i)
      .mapTo(LinkedHashSet<b_2>()) { b_2.m(it) }

  fun hasExcludedAnnotation(klass: t_2): Boolean {

    var hasExcludedAnnotation = false

    val visitor = object : t_2.c_2 {
      override fun a() {}

      override fun c(classId: b_2, source: a1_2): t_2.a_2?  {
        // One matching annotation is enough, and later ones never reset the flag.
        if (classId == a0_2.a.a()) {
          hasExcludedAnnotation = true
        }

        // Annotation arguments are not visited
        return null
      }
    }

    klass.c(visitor, null)

    return hasExcludedAnnotation
  }

  val defaultClassId: b_2

  init {
    defaultClassId = b_2.m(b0_2.j)
  }

}
