import flare.eventbus.EventBus;
import flare.eventbus.Subscribe;

/**
 * Subscribes a consumer, an object with a {@link Subscribe} method and a child bus, then posts a few
 * events and prints what each handler receives.
 */
public class Example {
    public static final class Greeter {
        @Subscribe(priority = 1)
        public void onGreeting(final String greeting) {
            System.out.println("annotated method got: " + greeting);
        }
    }

    public static void main(final String[] args) {
        final EventBus<Object> bus = EventBus.create();
        bus.subscribe(String.class, greeting -> System.out.println("consumer got: " + greeting));
        bus.subscribeAnnotated(new Greeter());

        final EventBus<Integer> numbers = EventBus.create(Integer.class);
        numbers.subscribe(Integer.class, number -> System.out.println("child bus got: " + number));
        // The child bus takes only Integer events, so the string posted below never reaches it.
        bus.addChild(numbers);

        bus.post("hello");
        // Only the child bus has an Integer subscriber, so only its consumer prints here.
        bus.post(42);
        // Nobody subscribes to doubles, so nothing is printed for this one.
        bus.post(3.5);
    }
}
