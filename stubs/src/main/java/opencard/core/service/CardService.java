/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.service.CardService (the framework is not on Maven Central):
 * the base of a card service, which SmartCard.getCardService binds to a card;
 * the service allocates the card's channel before it talks to the card and
 * releases it after.
 */
package opencard.core.service;

public abstract class CardService {

    private SmartCard card;
    private CardChannel channel;

    void setCard(SmartCard card) {
        this.card = card;
    }

    protected void allocateCardChannel() {
        channel = card.getChannel();
    }

    protected CardChannel getCardChannel() {
        return channel;
    }

    protected void releaseCardChannel() {
        channel = null;
    }
}
