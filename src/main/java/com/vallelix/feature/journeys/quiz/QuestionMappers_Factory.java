/*
 * Supplies QuestionMappers, which takes no dependencies, so every get() just calls the no-argument
 * constructor.
 */
package com.vallelix.feature.journeys.quiz;

import dagger.internal.Factory;

public final class QuestionMappers_Factory implements Factory<QuestionMappers> {
  @Override
  public QuestionMappers get() {
    return newInstance();
  }

  public static QuestionMappers_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QuestionMappers newInstance() {
    return new QuestionMappers();
  }

  /**
   * The single shared factory is built only when create() first touches this holder class, and the
   * JVM's class initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    private static final QuestionMappers_Factory INSTANCE = new QuestionMappers_Factory();
  }
}
