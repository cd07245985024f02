/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.service.CardType (the framework is not on Maven Central): the
 * kind of a card, as a card service factory tells it; it has no members the
 * project calls.
 */
package opencard.core.service;

public class CardType {
}
