/**
 * Something that can take an advert as its content: the screens and channels that AdvertRegistry
 * answers once an advert is found for them.
 */
public interface ContentHolder {

    void setContent(Advertisement content);

    Advertisement getContent();
}
